/*
 * Part of the GAMMA94 stand-in: the object identifiers of GAMMA94's own GOST 34.311 digest and
 * GOST 34.10-94 keys. The exchange key and the parameter set identifiers are stand-in values.
 */
package kz.gamma.gost94.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface GammaObjectIndentifiers {

    DERObjectIdentifier gostR3411 = new DERObjectIdentifier("1.3.6.1.4.1.6801.1.2.1");

    DERObjectIdentifier gostR3410_94 = new DERObjectIdentifier("1.3.6.1.4.1.6801.1.2.2");

    DERObjectIdentifier gostR3410_94_xch = new DERObjectIdentifier("1.3.6.1.4.1.6801.1.2.3");

    DERObjectIdentifier gost3410_94_GammaTech_A = new DERObjectIdentifier("1.3.6.1.4.1.6801.1.2.4");
}
