// Stand-in for the framework's result message: a result flag and a message, written out as JSON.
package cn.cerc.ui.page;

import com.google.gson.JsonObject;

public class ResultMessage {
    private boolean result;
    private String message = "";

    public ResultMessage setResult(boolean result) {
        this.result = result;
        return this;
    }

    public ResultMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        json.addProperty("message", message);
        return json.toString();
    }
}
