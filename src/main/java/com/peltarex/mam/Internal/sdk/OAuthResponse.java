/*
 * Adds the token fields that OauthManager.accessToken fills in from the data object of a
 * successful token reply.
 */
package com.peltarex.mam.Internal.sdk;

public class OAuthResponse extends BaseResponse {

    public String accessToken;
    public String refreshToken;

    public String mamid;

    public String expiresIn;
    public String scope;



    public OAuthResponse() {
    }

}
