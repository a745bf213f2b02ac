package com.bellemex;

/**
 * What an ad view does when its host screen pauses, resumes or goes away.
 */
public interface ActivityLifecycle {

    void pause();

    void resume();

    void destroy();
}
