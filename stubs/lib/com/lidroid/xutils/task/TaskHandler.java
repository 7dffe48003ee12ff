// Stand-in for xUtils 2.x com.lidroid.xutils.task.TaskHandler (only the members this app calls).
package com.lidroid.xutils.task;

public interface TaskHandler {

    void pause();

    void resume();
}
