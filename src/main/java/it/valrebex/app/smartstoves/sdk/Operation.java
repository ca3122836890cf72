/*
 * Base for the GraphQL operations. Each subclass supplies its query text through getQuery, and
 * OperationSerializer wraps that text in a JSON object with a single query key. Response,
 * OperationError and Error model the reply.
 */
package it.valrebex.app.smartstoves.sdk;

import android.support.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

abstract class Operation {

    /**
     * A Gson serializer: for an operation whose query is "{me{email}}" it produces
     * {"query":"{me{email}}"}.
     */
    static final class OperationSerializer implements JsonSerializer<Operation> {

        @Override
        public JsonElement serialize(Operation operation, Type type,
                                     JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("query", operation.getQuery());
            return jsonObject;
        }
    }

    /**
     * Has no setters, so errors and data are only filled by reflective deserialization, and the
     * field names must match the reply's keys.
     */
    static final class Response<T> {
        private List<OperationError> errors;
        private T data;

        /**
         * @return {@link List} of errors. Null otherwise
         */
        public @Nullable List<OperationError> getErrors() {
            return errors;
        }

        public T getData() {
            return data;
        }
    }

    static final class OperationError {
        private String message;

        public @Nullable String getMessage() {
            return message;
        }
    }

    static final class Error {
        private int ERROR_CODE;
        private String ERROR_MESSAGE;

        public int getErrorCode() {
            return ERROR_CODE;
        }

        public String getErrorMessage() {
            return ERROR_MESSAGE;
        }
    }

    abstract String getQuery();

}
