package com.wellebex.gmubase.manager;

import android.app.Application;

/**
 * 随 Application 创建而运行的模块初始化器
 */
public abstract class DefaultAppInitializerImpl {

    /**
     * @return 是否完成了初始化
     */
    public abstract boolean initOnApplicationCreate(Application application);

    /**
     * 初始化顺序的优先级
     */
    public abstract int priority();
}
