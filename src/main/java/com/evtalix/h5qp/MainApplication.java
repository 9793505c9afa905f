package com.evtalix.h5qp;

import android.app.Application;

/**
 * 应用入口，DynamicApplication在其上加载各渠道的初始化
 */
public class MainApplication extends Application {
}
