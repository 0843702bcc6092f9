/*
 * Checks that the preset host configuration, intersected with the JVM's default SSLContext, keeps
 * TLS 1.2, TLS 1.3 and every CipherSuite constant.
 */
package at.ixdavan.bauinf.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.comm.http.HostConfiguration;
import at.ixdavan.bauinf.comm.http.HostConfiguration.CipherSuite;
import at.ixdavan.bauinf.comm.http.HostConfiguration.SecurityProtocol;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.junit.Test;

public class HostConfigurationTest {

	/** The host's TLS settings are cut down to what the platform's TLS context offers. */
	@Test
	public void keepsProtocolsAndCiphersTheContextSupports() throws Exception {
		HostConfiguration host = HostConfiguration.getAppsBeltavioComConfig();
		Map<Class<HostConfiguration.HostParameters>, Set<HostConfiguration.HostParameters>> common =
				host.getCommonParams(SSLContext.getDefault());
		Set<?> protocols = common.get(SecurityProtocol.class);
		assertTrue(protocols.contains(SecurityProtocol.TLS_1_2));
		assertTrue(protocols.contains(SecurityProtocol.TLS_1_3));
		Set<?> ciphers = common.get(CipherSuite.class);
		// Passes only while the default context supports every CipherSuite constant.
		assertEquals(EnumSet.allOf(CipherSuite.class), ciphers);
	}
}
