/*
 * Carries the outcome of one MainRequestTask back to IntroActivity: failure shows the task's
 * result message in a dialog, success stores the info and starts the prompt steps; start and
 * finish do nothing.
 */
package com.tortalor.tortalor.activity;

import app.task.ApiRequestTask;
import app.task.MainRequestTask;

class ProvisionListener implements ApiRequestTask.ApiRequestListener {

    final IntroActivity activity;
    final MainRequestTask task;

    ProvisionListener(IntroActivity activity, MainRequestTask task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFailure() {
        IntroActivity.handleProvisionFailure(activity, task);
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSuccess() {
        IntroActivity.handleProvisionSuccess(activity, task);
    }

}
