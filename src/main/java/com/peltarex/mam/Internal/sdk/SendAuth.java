/*
 * Defines the login request and response that travel between apps as Intent extras. Req writes
 * scope and state into a Bundle, Resp reads the error code, auth code and state back out, and
 * ErrCode names the known result codes.
 */
package com.peltarex.mam.Internal.sdk;

import android.os.Bundle;
import android.util.Log;

public final class SendAuth {
    
    /**
     * Serves only as a holder for the nested types and cannot be instantiated.
     */
    private SendAuth() {};
    
    public static class Req {

        public String mScope;

        public String mState;
        

        public Req() {}
        

        public Req(Bundle bundle) {
            fromBundle(bundle);
        }

        
        /**
         * A null bundle leaves the fields unchanged, and missing keys yield null.
         */
        public void fromBundle(Bundle bundle) {
            if (bundle != null) {
                this.mScope = bundle.getString("_ydmhapi_sendauth_req_scope");
                this.mState = bundle.getString("_ydmhapi_sendauth_req_state");
            }
        }

        
        public void toBundle(Bundle bundle) {
            bundle.putString("_ydmhapi_sendauth_req_scope", this.mScope);
            bundle.putString("_ydmhapi_sendauth_req_state", this.mState);
        }

        /**
         * The scope must be 1 to 1024 characters long; the state is not checked.
         * YDMHApiImpl.sendReq refuses to send when this check fails.
         */
        final boolean checkArgs() {
            if (this.mScope == null || this.mScope.length() == 0 || this.mScope.length() > 1024) {
                Log.e("SendAuth.Req", "checkArgs fail, scope is invalid");
                return false;
            }
            return true;
        }
    }

    
    public static class Resp {
        /**
         * 10 is kept when there is no bundle or no errcode key, which keeps it apart from every
         * ErrCode value.
         */
        public int errCode = 10;
        public String authCode;
        public String mState;
        
        public Resp() {}
        

        public Resp(Bundle bundle) {
            fromBundle(bundle);
        }

        
        public void fromBundle(Bundle bundle) {
            if (bundle != null) {
                // These keys keep the _req_ prefix even in the response, so the sending app must
                // write these exact names.
                this.errCode = bundle.getInt("_ydmhapi_sendauth_req_errcode", 10);
                this.authCode = bundle.getString("_ydmhapi_sendauth_req_authcode");
                this.mState = bundle.getString("_ydmhapi_sendauth_req_state");
            }
        }

        
        public void toBundle(Bundle bundle) {
        }

        final boolean checkArgs() {
            // A null state is allowed; only a state longer than 1024 characters fails.
            if (this.mState != null && this.mState.length() > 1024) {
                Log.e("SendAuth.Resp", "checkArgs fail, state is invalid");
                return false;
            }
            return true;
        }
    }

    /**
     * Result codes that callers compare with Resp.errCode.
     */
    public static interface ErrCode {

        /** 正确返回 */
        public static final int ERR_OK = 0;

        /** 用户取消操作 */
        public static final int ERR_USER_CANCEL = -2;

        /** 认证拒绝操作 */
        public static final int ERR_AUTH_DENIED = -4;
    }

}
