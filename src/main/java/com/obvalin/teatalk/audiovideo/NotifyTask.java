/*
 * Runnable for a MessageNotifier that shows all notifications when enabled and always plays its
 * alert asynchronously.
 */
package com.obvalin.teatalk.audiovideo;

class NotifyTask implements Runnable {

    MessageNotifier n;

    NotifyTask(MessageNotifier n) {
        this.n = n;
    }

    @Override
    public void run() {
        if (n.enabled) {
            n.showAll();
        }
        n.alert.playAsync();
    }

}
