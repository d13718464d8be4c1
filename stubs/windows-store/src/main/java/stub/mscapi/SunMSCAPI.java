/*
 * Stand-in for the JDK's SunMSCAPI provider, which only exists on Windows: it offers the key store
 * types Windows-MY and Windows-ROOT over the file-backed stores of WindowsKeyStore. Register it as
 * the JDK registers providers, in a security properties file given to the JVM
 * (-Djava.security.properties=..., security.provider.N=stub.mscapi.SunMSCAPI).
 */
package stub.mscapi;

import java.security.Provider;

public final class SunMSCAPI extends Provider {

    private static final long serialVersionUID = 1L;

    /**
     * Offers only key stores, unlike the JDK's SunMSCAPI, which also signs and ciphers.
     */
    public SunMSCAPI() {
        super("SunMSCAPI", "1.0", "Windows certificate store stand-in");
        put("KeyStore.Windows-MY", WindowsKeyStore.MY.class.getName());
        put("KeyStore.Windows-ROOT", WindowsKeyStore.ROOT.class.getName());
    }
}
