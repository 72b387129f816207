package com.evtevik.khmersong.server;

import java.io.IOException;
import java.nio.charset.Charset;

import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.util.MultiValueMap;

/**
 * Writes the form maps as application/x-www-form-urlencoded in UTF-8 and names the charset in the
 * Content-Type, so the server decodes Khmer text correctly.
 */
public class CustomFormHttpMessageConverter extends FormHttpMessageConverter {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final MediaType FORM_UTF_8 = new MediaType("application", "x-www-form-urlencoded", UTF_8);

	public CustomFormHttpMessageConverter() {
		// Charset used to encode the form names and values.
		setCharset(UTF_8);
	}

	@Override
	public void write(MultiValueMap<String, ?> map, MediaType contentType, HttpOutputMessage outputMessage)
			throws IOException, HttpMessageNotWritableException {
		// The caller's content type is always replaced by FORM_UTF_8, so the charset is named in
		// every request.
		super.write(map, FORM_UTF_8, outputMessage);
	}
}
