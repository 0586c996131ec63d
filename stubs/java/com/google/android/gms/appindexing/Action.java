/*
 * Keeps an action's type, target Thing and status exactly as the builder got them, for AppIndex to
 * log through toString.
 */
package com.google.android.gms.appindexing;

/**
 * Stand-in for App Indexing's Action (play-services-appindexing is not served by any registry
 * here).
 */
public class Action {

    final String type;
    final Thing object;
    final String status;

    Action(String type, Thing object, String status) {
        this.type = type;
        this.object = object;
        this.status = status;
    }

    @Override
    public String toString() {
        return type + " " + object.name + " " + object.url + " " + status;
    }

    public static class Builder {
        private final String type;
        private Thing object;
        private String status;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(Thing object) {
            this.object = object;
            return this;
        }

        public Builder setActionStatus(String status) {
            this.status = status;
            return this;
        }

        public Action build() {
            return new Action(type, object, status);
        }
    }
}
