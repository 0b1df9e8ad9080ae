/*
 * Runs the core's start-up work on the thread init() posts it to, in this order: apply the stored
 * language to resources, load AppConfig, then restore the logged-in user.
 */
package com.obvalin.teatalk.application;

import com.obvalin.teatalk.audiovideo.LocaleManager;
import com.obvalin.teatalk.config.AppConfig;

/**
 * 核心线程数据初始化
 */
class InitRunnable implements Runnable {
    final CoreContext coreContext;

    InitRunnable(CoreContext coreContext) {
        this.coreContext = coreContext;
    }

    @Override
    public void run() {
        // set locale
        LocaleManager.getInstance().applyLocale(coreContext.context.getResources(), coreContext.getDataProvider().getStore().getLanguageIndex());
        AppConfig.init();
        coreContext.initActiveUser();
    }
}
