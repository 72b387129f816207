/*
 * Request factory that sets 8 second connect and read timeouts once it has been created and
 * injected; Server uses it for its calls.
 */
package com.evtevik.khmersong.server;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

@EBean
class RequestTimeoutFactory extends SimpleClientHttpRequestFactory {

	@AfterInject
	void afterinject() {
		setReadTimeout(8000);
		setConnectTimeout(8000);
	}

}
