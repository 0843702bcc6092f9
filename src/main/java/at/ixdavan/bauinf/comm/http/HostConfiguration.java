/*
 * Describes which TLS protocol versions and cipher suites a host accepts, and intersects them with
 * what an SSLContext supports. Each protocol added to the EnumSet also gets its own empty cipher
 * EnumSet in the map, so every listed protocol has a map entry. addSupportedCiphers registers a
 * missing protocol first, which keeps that pairing. getCommonParams keeps only protocols the
 * context reports by name, then only the ciphers of those protocols that the context also lists.
 */
package at.ixdavan.bauinf.comm.http;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class HostConfiguration {
	public static interface HostParameters { }
	
	/**
	 * Each constant carries the JSSE protocol name, and toString and isSame use that name rather
	 * than the constant name, so TLS_1_2 matches the string TLSv1.2.
	 */
	public enum SecurityProtocol implements HostParameters {
		TLS_1("TLSv1"), TLS_1_1("TLSv1.1"), TLS_1_2("TLSv1.2"), TLS_1_3("TLSv1.3"), SSL_3("SSLv3");
		
		public final String protocol;
		
		private SecurityProtocol(String protocol) {
			this.protocol = protocol;
		}
		
		@Override
		public String toString() {
			return protocol;
		}

		public boolean isSame(String name) {
			return protocol.equals(name);
		}
	}
	
	public enum CipherSuite implements HostParameters {
		TLS_AES_128_GCM_SHA256(0x1301), TLS_AES_256_GCM_SHA384(0x1302), TLS_CHACHA20_POLY1305_SHA256(0x1303),
		TLS_DHE_RSA_WITH_AES_128_GCM_SHA256(0x9e), TLS_DHE_RSA_WITH_AES_256_GCM_SHA384(0x9f),
		TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256(0xc02f), TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384(0xc030), 
		TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256(0xCCA8);
		
		public final int identifier;
		private CipherSuite(int id) {
			this.identifier = id;
		}
		
		/**
		 * Compares the enum constant name, which is spelled like the cipher suite names an
		 * SSLContext reports, so TLS_AES_128_GCM_SHA256 matches that exact string.
		 */
		public boolean isSame(String name) {
			return super.toString().equals(name);
		}
	}
	
	private final String host;
	private final EnumSet<SecurityProtocol> supportedProtocols;
	private final EnumMap<SecurityProtocol, EnumSet<CipherSuite>> supportedCiphers;
	
	public HostConfiguration(String host) {
		this.host = host;
		this.supportedProtocols = EnumSet.noneOf(SecurityProtocol.class);
		supportedCiphers = new EnumMap<>(SecurityProtocol.class);
	}
	
	public <T extends HostParameters> Map<Class<T>, Set<T>> getCommonParams(SSLContext context) {
		SSLParameters supportedSSLParameters = context.getSupportedSSLParameters();
		String[] protocols = supportedSSLParameters.getProtocols();
		
		// A protocol reported by the context that this host does not list adds nothing, and the
		// inner break stops at the first matching constant.
		EnumSet<SecurityProtocol> commonProtocols = EnumSet.noneOf(SecurityProtocol.class);
		for (String context_protocol : protocols) {
			for (SecurityProtocol protocol : getSupportedProtocols()) {
				if (protocol.isSame(context_protocol)) {
					commonProtocols.add(protocol);
					break;
				}
			}
		}
		
		// Ciphers of all common protocols go into one set, so a suite listed under two protocols
		// appears once and which protocol it came from is not kept.
		Set<CipherSuite> commonCiphers = new HashSet<>();
		for (SecurityProtocol protocol : commonProtocols) {
			for (CipherSuite cipher : getSupportedCiphers(protocol)) {
				String[] context_ciphers = supportedSSLParameters.getCipherSuites();
				for (String context_cipher : context_ciphers) {
					if (cipher.isSame(context_cipher)) {
						commonCiphers.add(cipher);
						break;
					}
				}
			}
		}
		
		// The map has two keys, SecurityProtocol.class and CipherSuite.class, and callers read
		// each set back by that class.
		Map<Class<T>, Set<T>> commonParams = new HashMap<>();
		commonParams.put((Class<T>) SecurityProtocol.class, (Set<T>) commonProtocols);
		commonParams.put((Class<T>) CipherSuite.class, (Set<T>) commonCiphers);
		return commonParams;
	}
	
	public String getHost() {
		return host;
	}
	
	public void addSupportedProtocols(SecurityProtocol... protocols) {
		if (protocols == null) {
			return;
		}
		
		for (SecurityProtocol p : protocols) {
			// Only a newly added protocol gets a fresh cipher set, so adding a protocol again
			// keeps the ciphers already stored for it.
			if (supportedProtocols.add(p)) {
				supportedCiphers.put(p, EnumSet.noneOf(CipherSuite.class));
			}
		}
	}
	
	public EnumSet<SecurityProtocol> getSupportedProtocols() {
		return supportedProtocols;
	}
	
	public void addSupportedCiphers(SecurityProtocol securityProtocol, CipherSuite... ciphers) {
		if (ciphers == null) {
			return;
		}
		
		if (!supportedProtocols.contains(securityProtocol)) {
			addSupportedProtocols(securityProtocol);
		}
		
		supportedCiphers.get(securityProtocol).addAll(Arrays.asList(ciphers));
	}
	
	/**
	 * Returns the stored set itself, or null for a protocol that was never added.
	 */
	public EnumSet<CipherSuite> getSupportedCiphers(SecurityProtocol protocol) {
		return supportedCiphers.get(protocol);
	}
	
	public static HostConfiguration getAppsBeltavioComConfig() {
		HostConfiguration hostCfg = new HostConfiguration("app.navservice.example");
		// addSupportedCiphers alone is enough here: it registers TLS 1.3 and then TLS 1.2 before
		// adding three and five suites to them.
		hostCfg.addSupportedCiphers(SecurityProtocol.TLS_1_3,
				CipherSuite.TLS_AES_128_GCM_SHA256, CipherSuite.TLS_AES_256_GCM_SHA384, CipherSuite.TLS_CHACHA20_POLY1305_SHA256);
		hostCfg.addSupportedCiphers(SecurityProtocol.TLS_1_2,
				CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384, 
				CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
				CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256);
		
		return hostCfg;
	}
}
