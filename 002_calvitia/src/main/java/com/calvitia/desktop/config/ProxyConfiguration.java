/*
 * Holds HTTP and HTTPS proxy hosts and ports, a non-proxy host list and an on/off flag, and copies
 * them to and from an Archived record through read and write. A port of -1 means unset: read gives
 * -1 for an absent port and write removes the key for -1, just as null hosts remove theirs. A
 * freshly constructed instance has ports 0, not -1, until read runs.
 */
package com.calvitia.desktop.config;

import com.calvitia.archive.Archived;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

import java.io.IOException;

/**
 * Configuration for proxies
 * 
 */
public class ProxyConfiguration {
	/**
	 * Keys inside the record passed to read and write; HomeArchiveManager passes its home record.
	 */
	private static Property<String> HTTP_PROXY_HOST = new Property<String>(
			"httpProxyHost", ValueType.KEYWORD);

	private static Property<String> HTTPS_PROXY_HOST = new Property<String>(
			"httpsProxyHost", ValueType.KEYWORD);

	private static Property<Integer> HTTP_PROXY_PORT = new Property<Integer>(
			"httpProxyPort", ValueType.INTEGER);

	private static Property<Integer> HTTPS_PROXY_PORT = new Property<Integer>(
			"httpsProxyPort", ValueType.INTEGER);

	private static Property<String> NON_PROXY_HOSTS = new Property<String>(
			"nonProxyHosts", ValueType.KEYWORD);

	private static Property<Boolean> PROXYING = new Property<Boolean>(
			"proxyEnabled", ValueType.BOOLEAN);

	private boolean proxying;

	private String httpProxyHost;

	private int httpProxyPort;

	private String httpsProxyHost;

	private int httpsProxyPort;
	
	private String nonProxyHosts;

	/**
	 * @param httpProxyHost
	 *            the httpProxyHost to set
	 */
	public void setHttpProxyHost(String httpProxyHost) {
		this.httpProxyHost = httpProxyHost;
	}

	/**
	 * @return the httpProxyHost
	 */
	public String getHttpProxyHost() {
		return httpProxyHost;
	}

	/**
	 * @param httpProxyPort
	 *            the httpProxyPort to set
	 */
	public void setHttpProxyPort(int httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}

	/**
	 * @return the httpProxyPort
	 */
	public int getHttpProxyPort() {
		return httpProxyPort;
	}

	/**
	 * @param httpsProxyHost
	 *            the httpsProxyHost to set
	 */
	public void setHttpsProxyHost(String httpsProxyHost) {
		this.httpsProxyHost = httpsProxyHost;
	}

	/**
	 * @return the httpsProxyHost
	 */
	public String getHttpsProxyHost() {
		return httpsProxyHost;
	}

	/**
	 * @param httpsProxyPort
	 *            the httpsProxyPort to set
	 */
	public void setHttpsProxyPort(int httpsProxyPort) {
		this.httpsProxyPort = httpsProxyPort;
	}

	/**
	 * @return the httpsProxyPort
	 */
	public int getHttpsProxyPort() {
		return httpsProxyPort;
	}

	/**
	 * Ports must match and hosts must be equal or both null. Ports 3128/3128 with hosts "a"/"a"
	 * give true; ports 3128/8080 give false whatever the hosts.
	 */
	public boolean isSameProxy() {
		if (httpProxyPort != httpsProxyPort) {
			return false;
		}
		if (httpProxyHost == null) {
			return httpsProxyHost == null;
		}
		return httpProxyHost.equals(httpsProxyHost);
	}

	/**
	 * Hosts and the non-proxy list become null when absent. The flag is only assigned when stored,
	 * so an absent flag keeps the current value, false on a new instance.
	 */
	protected void read(final Archived archived) throws IOException {
		Integer hp = archived.getValue(HTTP_PROXY_PORT);
		if (hp != null) {
			httpProxyPort = hp;
		} else {
			httpProxyPort = -1;
		}

		Integer hsp = archived.getValue(HTTPS_PROXY_PORT);
		if (hsp != null) {
			httpsProxyPort = hsp;
		} else {
			httpsProxyPort = -1;
		}

		httpProxyHost = archived.getValue(HTTP_PROXY_HOST);
		httpsProxyHost = archived.getValue(HTTPS_PROXY_HOST);
		
		nonProxyHosts = archived.getValue(NON_PROXY_HOSTS);
		
		Boolean prx = archived.getValue(PROXYING);
		
		if (prx != null) {
			proxying = prx;
		}
	}

	/**
	 * Changes only the given record and does not store it. The flag is always written, while unset
	 * hosts and ports have their keys removed.
	 */
	protected void write(final Archived archived) throws IOException {
		if (httpProxyHost != null) {
			archived.setValue(HTTP_PROXY_HOST, httpProxyHost);
		} else {
			archived.remove(HTTP_PROXY_HOST);
		}

		if (httpsProxyHost != null) {
			archived.setValue(HTTPS_PROXY_HOST, httpsProxyHost);
		} else {
			archived.remove(HTTPS_PROXY_HOST);
		}
		
		if (nonProxyHosts != null) {
			archived.setValue(NON_PROXY_HOSTS, nonProxyHosts);
		} else {
			archived.remove(NON_PROXY_HOSTS);
		}

		if (httpProxyPort == -1) {
			archived.remove(HTTP_PROXY_PORT);
		} else {
			archived.setValue(HTTP_PROXY_PORT, httpProxyPort);
		}

		if (httpsProxyPort == -1) {
			archived.remove(HTTPS_PROXY_PORT);
		} else {
			archived.setValue(HTTPS_PROXY_PORT, httpsProxyPort);
		}

		archived.setValue(PROXYING, proxying);
	}

	/**
	 * @param nonProxyHosts
	 *            the nonProxyHosts to set
	 */
	public void setNonProxyHosts(String nonProxyHosts) {
		this.nonProxyHosts = nonProxyHosts;
	}

	/**
	 * @return the nonProxyHosts
	 */
	public String getNonProxyHosts() {
		return nonProxyHosts;
	}

	/**
	 * @param proxying the proxying to set
	 */
	public void setProxying(boolean proxying) {
		this.proxying = proxying;
	}

	/**
	 * @return the proxying
	 */
	public boolean isProxying() {
		return proxying;
	}
}
