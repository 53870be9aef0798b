// Stand-in for the Facebook SDK's game request (com.facebook.share.model.GameRequestContent).
package com.facebook.share.model;

public final class GameRequestContent {
    public String message;
    public String to;
    public ActionType actionType;
    public String objectId;
    public Filters filters;

    /**
     * No constants here; the SDK has SEND, ASKFOR and TURN.
     */
    public enum ActionType {
    }

    /**
     * Only APP_NON_USERS here; the SDK also has APP_USERS.
     */
    public enum Filters {
        APP_NON_USERS
    }

    public static class Builder {
        private final GameRequestContent content = new GameRequestContent();

        public Builder setMessage(String message) {
            content.message = message;
            return this;
        }

        public Builder setTo(String to) {
            content.to = to;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            content.actionType = actionType;
            return this;
        }

        public Builder setObjectId(String objectId) {
            content.objectId = objectId;
            return this;
        }

        public Builder setFilters(Filters filters) {
            content.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return content;
        }
    }
}
