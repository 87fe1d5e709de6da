/*
 * Describes one API call (endpoint, ordering sequence, payload object, title, action and an
 * optional parent request) and hands itself to the RequestHandler singleton for sending. It reuses
 * CustomObject's attribute storage, but it declares no field names or types. So CustomObject's
 * typed setters log an unknown field and store nothing, and only the put methods write attributes
 * here.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import android.content.Context;

import com.android.volley.Request;

import java.util.List;

import uk.co.evbenia.hybrid.network.RequestHandler;

public class ApiRequest extends CustomObject {
    Context context;
    String name;
    String endpoint;
    Request.Priority priority;
    CustomObject data;
    /**
     * Either constructor keeps NO_ACTION unless the first constructor or setAction replaces it.
     */
    RequestHandler.RequestAction action = RequestHandler.RequestAction.NO_ACTION;
    int sequence = 0;
    ApiRequest parent;
    String title;
    String tag;
    boolean enabled;

    /**
     * priority, tag and enabled are not set here and start as null, null and false.
     */
    public ApiRequest(Context context, String name, String endpoint, int sequence, CustomObject data, String title, RequestHandler.RequestAction action) {
        this.context = context;
        this.name = name;
        this.endpoint = endpoint;
        this.sequence =sequence;
        this.data = data;
        this.action =action;
        this.title = title;
    }

    /**
     * Builds a request that points back to a parent; name, title and data stay null and action
     * stays NO_ACTION.
     */
    public ApiRequest(Context context, String endpoint, int sequence, ApiRequest parent) {
        this.context = context;
        this.endpoint = endpoint;
        this.sequence = sequence;
        this.parent = parent;
    }

    @Override
    public Integer getFieldType(String name) {
        // Returning null here is what makes setString, setInt and the other typed setters refuse
        // every field of this class.
        return null;
    }

    public void setAction(RequestHandler.RequestAction action) {
        this.action = action;
    }

    public void setData(CustomObject data) {
        this.data = data;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getTagName() {
        return "apiRequest";
    }

    @Override
    public List<String> getFieldNames() {
        return null;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public CustomObject getData() {
        return data;
    }

    public RequestHandler.RequestAction getAction() {
        return action;
    }

    public int getSequence() {
        return sequence;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return this.title;
    }

    public ApiRequest getParent() {
        return this.parent;
    }

    public Request.Priority getPriority() {
        return priority;
    }

    /**
     * Passes the request to dispatchRequest and returns this, so a caller can build, enqueue and
     * keep the reference in one expression.
     */
    public ApiRequest enqueue() {
        RequestHandler requestHandler = RequestHandler.getInstance();
        requestHandler.dispatchRequest(this);
        return this;
    }


    /**
     * Same shape as enqueue, but it goes through sendRequest instead of dispatchRequest; how the
     * two paths differ is decided inside RequestHandler.
     */
    public ApiRequest enqueueFirst() {
        RequestHandler requestHandler = RequestHandler.getInstance();
        requestHandler.sendRequest(this);
        return this;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getTag() {
        return tag;
    }
}
