/*
 * Declares the song server's REST API: each method maps to a relative path under SERVER, with POST
 * bodies sent as form maps or a GetSongParam and replies decoded into response types. Converters
 * are tried in the listed order (form first, then Gson JSON, then plain string). Each call passes
 * through HttpInterceptor and uses the 8 second RequestTimeoutFactory. Extending
 * RestClientErrorHandling lets callers install a handler that receives REST exceptions instead of
 * having them thrown.
 */
package com.evtevik.khmersong.server;

import com.evtevik.khmersong.server.param.GetSongParam;

import org.androidannotations.rest.spring.annotations.Body;
import org.androidannotations.rest.spring.annotations.Get;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.Rest;
import org.androidannotations.rest.spring.api.RestClientErrorHandling;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;

@Rest(
		rootUrl = ConstantURL.SERVER,
		converters = {
				CustomFormHttpMessageConverter.class,
				GsonHttpMessageConverter.class,
				StringHttpMessageConverter.class
		},
		interceptors = {
				HttpInterceptor.class
		},
		requestFactory = RequestTimeoutFactory.class
)
public interface Server extends RestClientErrorHandling{
	
	// The two getSong overloads hit the same endpoint, and the argument type decides which
	// converter writes the body.
	@Post(ConstantURL.URL_GET_SONG)
	public Response getSong(@Body LinkedMultiValueMap<String, String> params);

	@Post(ConstantURL.URL_GET_SONG)
	public Response getSong(@Body GetSongParam params);
	
	@Post(ConstantURL.URL_SEARCH_SONG)
	public Response searchSong(@Body LinkedMultiValueMap<String, String> params);
	
	@Post(ConstantURL.URL_GET_SINGER)
	public ResponseGetSinger getSinger(@Body LinkedMultiValueMap<String, String> params);

	// A GET request with no body or parameters.
	@Get(ConstantURL.URL_GET_SEARCH_TEXT)
	public ResponseGetSearchText getSearchText();

}
