/*
 * Implements Server with a RestTemplate set up in the constructor: its converters are replaced by
 * the three listed in Server, HttpInterceptor becomes its only interceptor, and requests go
 * through RequestTimeoutFactory_. Each call joins rootUrl with its path, wraps any body in an
 * HttpEntity, runs exchange and returns the decoded body. A NestedRuntimeException is passed to
 * the error handler if one is set, and the method then returns null; with no handler it is
 * rethrown.
 */
package com.evtevik.khmersong.server;

import android.content.Context;

import com.evtevik.khmersong.server.param.GetSongParam;

import java.util.ArrayList;

import org.androidannotations.rest.spring.api.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

public final class Server_
    implements Server
{

    /**
     * Each Server_ instance has its own template, not shared with other instances.
     */
    private RestTemplate restTemplate = new RestTemplate();
    /**
     * Holds the same value as ConstantURL.SERVER; each call appends its path to it.
     */
    private String rootUrl = "http://203.0.113.10/ws_music/";
    /**
     * Null until setRestErrorHandler is called, and while it is null, exceptions propagate to the
     * caller.
     */
    private RestErrorHandler restErrorHandler;

    public Server_(Context context) {
        // Clearing first drops RestTemplate's default converters, so only these three are tried,
        // in this order.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new CustomFormHttpMessageConverter());
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        // A fresh list is set before adding, so the interceptor list holds only HttpInterceptor.
        restTemplate.setInterceptors(new ArrayList<>());
        // This interceptor reads the static context and listener on HttpInterceptor, so those
        // settings apply to every Server_.
        restTemplate.getInterceptors().add(new HttpInterceptor());
        // Each client gets a new factory, with its 8 second timeouts applied on creation.
        restTemplate.setRequestFactory(RequestTimeoutFactory_.getInstance_(context));
    }

    /**
     * Setting a handler changes failure behaviour for every call on this instance: exceptions go
     * to the handler and the methods return null.
     */
    public void setRestErrorHandler(RestErrorHandler arg0) {
        restErrorHandler = arg0;
    }

    public ResponseGetSearchText getSearchText() {
        ResponseGetSearchText _result = null;
        try {
            // GET with a null request entity, so no body is sent and the only added header is the
            // one HttpInterceptor sets.
            ResponseEntity<ResponseGetSearchText> _responseEntity = restTemplate.exchange((rootUrl .concat("service/song/get_search_text")), HttpMethod.GET, null, ResponseGetSearchText.class);
            _result = _responseEntity.getBody();
        } catch (NestedRuntimeException resClientException) {
            if (restErrorHandler!= null) {
                // The handler receives the exception and _result stays null, so the caller gets
                // null instead of an error.
                restErrorHandler.onRestClientExceptionThrown(resClientException);
            } else {
                throw (resClientException);
            }
        }
        return _result;
    }

    public Response getSong(LinkedMultiValueMap<String, String> param) {
        Response _result = null;
        try {
            // The HttpEntity carries no headers, so the content type is left to whichever
            // converter accepts the body.
            HttpEntity<LinkedMultiValueMap<String, String>> httpEntity = new HttpEntity<LinkedMultiValueMap<String, String>>(param);
            // The URL is built by plain concatenation, for example rootUrl followed by
            // service/song/get_new_song; rootUrl ends in a slash, so the path must not start with
            // one.
            ResponseEntity<Response> _responseEntity = restTemplate.exchange(((rootUrl)+"service/song/get_new_song"), HttpMethod.POST, httpEntity, Response.class);
            _result = _responseEntity.getBody();
        } catch (NestedRuntimeException resClientException) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(resClientException);
            } else {
                throw (resClientException);
            }
        }
        return _result;
    }

    public Response getSong(GetSongParam param) {
        Response _result = null;
        try {
            // This targets the same endpoint as the map overload; only the body type differs, and
            // the converter chosen for GetSongParam decides how it is encoded.
            HttpEntity<GetSongParam> httpEntity = new HttpEntity<GetSongParam>(param);
            ResponseEntity<Response> _responseEntity = restTemplate.exchange((rootUrl .concat("service/song/get_new_song")), HttpMethod.POST, httpEntity, Response.class);
            _result = _responseEntity.getBody();
        } catch (NestedRuntimeException resClientException) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(resClientException);
            } else {
                throw (resClientException);
            }
        }
        return _result;
    }

    public Response searchSong(LinkedMultiValueMap<String, String> param) {
        Response _result = null;
        try {
            HttpEntity<LinkedMultiValueMap<String, String>> httpEntity = new HttpEntity<LinkedMultiValueMap<String, String>>(param);
            // Search shares the Response type with getSong, so both return the same song record
            // shape.
            ResponseEntity<Response> _responseEntity = restTemplate.exchange(((rootUrl)+"service/song/search_song_android"), HttpMethod.POST, httpEntity, Response.class);
            _result = _responseEntity.getBody();
        } catch (NestedRuntimeException resClientException) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(resClientException);
            } else {
                throw (resClientException);
            }
        }
        return _result;
    }

    public ResponseGetSinger getSinger(LinkedMultiValueMap<String, String> param) {
        ResponseGetSinger _result = null;
        try {
            HttpEntity<LinkedMultiValueMap<String, String>> httpEntity = new HttpEntity<LinkedMultiValueMap<String, String>>(param);
            // Singer results are decoded into ResponseGetSinger.
            ResponseEntity<ResponseGetSinger> _responseEntity = restTemplate.exchange(((rootUrl)+"service/singer/get_singer"), HttpMethod.POST, httpEntity, ResponseGetSinger.class);
            _result = _responseEntity.getBody();
        } catch (NestedRuntimeException resClientException) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(resClientException);
            } else {
                throw (resClientException);
            }
        }
        // Returns null when the handler absorbed an error or the server sent no body.
        return _result;
    }

}
