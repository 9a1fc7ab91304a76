/*
 * Holds one response as three strings (a code, a text for that code, and content) and is the type
 * WebServiceListener.onSuccess receives. Every field can be changed through its setter, and the
 * constructor accepts null for any of them because nothing checks its arguments.
 */
package com.valletor.usrsimplebleassistent.net.webservice;

public class ResponseBean {
    private String code;
    private String codeMeans;
    private String content;

    public ResponseBean(String code, String codeMeans, String content) {
        this.code = code;
        this.codeMeans = codeMeans;
        this.content = content;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCodeMeans() {
        return codeMeans;
    }

    public void setCodeMeans(String codeMeans) {
        this.codeMeans = codeMeans;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
