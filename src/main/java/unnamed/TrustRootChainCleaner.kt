/*
 * Rebuilds a server certificate chain by following issuer links from the leaf toward a root held
 * in the trust index. It returns the chain or throws SSLPeerUnverifiedException. The input is
 * copied into a deque so that each signer is removed once it is used. Each loop step does one of
 * three things: it appends a trusted issuer, appends a signer found in the deque, or ends the
 * walk. equals and hashCode depend only on the index.
 */
package unnamed

import java.security.GeneralSecurityException
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.ArrayDeque
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.internal.tls.CertificateChainCleaner
import okhttp3.internal.tls.TrustRootIndex

class TrustRootChainCleaner(val trustRootIndex: TrustRootIndex) : CertificateChainCleaner() {
  override fun clean(chain: List<Certificate>, hostname: String): List<Certificate> {
    // Retrieve the candidate certificate chain [1..N] where each certificate is signed by
    // the certificate preceding it.
    val queue = ArrayDeque(chain)
    val result = mutableListOf<Certificate>()
    result.add(queue.removeFirst())

    var foundTrustedCertificate = false

    followIssuerChain@ for (c in 0 until MAX_SIGNERS) {
      val toVerify = result[result.size - 1] as X509Certificate

      // If the current certificate was signed by a trusted certificate issuer, we are done once
      // that issuer is self-signed.
      val trustedCert = trustRootIndex.findByIssuerAndSignature(toVerify)
      if (trustedCert != null) {
        // Skips the add when the leaf is itself the trusted cert, so a lone trusted leaf is not
        // listed twice.
        if (result.size > 1 || toVerify != trustedCert) {
          result.add(trustedCert)
        }
        // Only a self-signed root whose signature checks out against its own key ends the walk.
        // Otherwise the trusted cert becomes the next certificate to verify.
        if (trustedCert.issuerDN == trustedCert.subjectDN) {
          try {
            trustedCert.verify(trustedCert.publicKey)
            return result
          } catch (e: GeneralSecurityException) {
          }
        }
        foundTrustedCertificate = true
        continue@followIssuerChain
      }

      // Search for the certificate in the chain that signed this certificate. This is typically the
      // next element in the list, but it could be out of order.
      val i = queue.iterator()
      while (i.hasNext()) {
        val signingCert = i.next() as X509Certificate
        // A candidate signer needs a matching subject, CA constraints that allow the intermediates
        // below it and a signature that verifies. If any test fails, the next one is tried.
        if (toVerify.issuerDN != signingCert.subjectDN || signingCert.basicConstraints < result.size - 1) {
          continue
        }
        try {
          toVerify.verify(signingCert.publicKey)
        } catch (e: GeneralSecurityException) {
          continue
        }
        i.remove()
        result.add(signingCert)
        continue@followIssuerChain
      }

      // We've reached the end of the chain we were given, and nothing signed the current
      // certificate. The chain is either complete or invalid. If we found at least one certificate
      // that is trusted, return the trusted chain.
      if (foundTrustedCertificate) {
        return result
      } else {
        throw SSLPeerUnverifiedException("Failed to find a trusted cert that signed $toVerify")
      }
    }
    throw SSLPeerUnverifiedException("Certificate chain too long: $result")
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    }
    return other is TrustRootChainCleaner && other.trustRootIndex == trustRootIndex
  }

  override fun hashCode(): Int = trustRootIndex.hashCode()

  companion object {
    // Caps the walk at nine steps, so a chain that needs more throws the too-long exception.
    private const val MAX_SIGNERS = 9
  }
}
