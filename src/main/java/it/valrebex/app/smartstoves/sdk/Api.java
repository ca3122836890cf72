/*
 * Gson model for the reply envelope of the stove endpoints used by ApiRestClient: an object with
 * upper-case keys INFO, SUCCESS and DATA, where the type of DATA is chosen for each call. Info
 * holds the command, timestamp and response text. Error is the shape DATA takes in a failure
 * reply, and its fields match the upper-case JSON keys through their Java names, since they have
 * no @SerializedName.
 */
package it.valrebex.app.smartstoves.sdk;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

final class Api {
    public static class Response<T> {
        @SerializedName("INFO")
        private Info info;
        @SerializedName("SUCCESS")
        private boolean success;
        @SerializedName("DATA")
        private T data;

        @NonNull
        public Info getInfo() {
            return info;
        }

        public T getData() {
            return data;
        }

        public boolean isSuccess() {
            return success;
        }

        public static final class Info {
            @SerializedName("CMD")
            private String cmd;
            @SerializedName("TS")
            private String timestamp;
            @SerializedName("RSP")
            private String response;

            public String getResponse() {
                return response;
            }

            public String getCmd() {
                return cmd;
            }

            public String getTimestamp() {
                return timestamp;
            }
        }

        public static final class Error {
            private String ERROR_MESSAGE;
            private int ERROR_CODE;

            public int getErrorCode() {
                return ERROR_CODE;
            }

            public String getErrorMessage() {
                return ERROR_MESSAGE;
            }
        }
    }
}
