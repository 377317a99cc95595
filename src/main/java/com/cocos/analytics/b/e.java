package com.cocos.analytics.b;

/**
 * The log check that follows each added event.
 */
final class e extends c {
    e(EventRecorder recorder) {
        super(recorder);
    }
}
