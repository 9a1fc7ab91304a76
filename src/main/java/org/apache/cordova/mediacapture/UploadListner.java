/*
 * Callback reporting success, or failure with a message, of a pending request's upload.
 */
package org.apache.cordova.mediacapture;

public interface UploadListner {
    public void uploadSuccess(PendingRequests.Request req);
    public void uploadFail(PendingRequests.Request req, String message);
}
