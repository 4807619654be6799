/*
 * Builds a root CA, an intermediate CA and a leaf with OkHttp's HeldCertificate, then checks
 * TrustRootChainCleaner against a BasicTrustRootIndex. A shuffled chain must come back ordered
 * from leaf to root. A chain headed by a certificate signed by the leaf must throw
 * SSLPeerUnverifiedException, and so must an index that trusts only the leaf.
 */
package unnamed

import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import okhttp3.internal.tls.BasicTrustRootIndex
import okhttp3.tls.HeldCertificate

class TrustRootChainCleanerTest {
    /**
     * certificateAuthority(1) lets one CA sit below the root; the intermediate's 0 lets it sign
     * only leaves.
     */
    private val root = HeldCertificate.Builder().certificateAuthority(1).build()
    private val intermediate = HeldCertificate.Builder().certificateAuthority(0).signedBy(root).build()
    private val leaf = HeldCertificate.Builder().signedBy(intermediate).build()
    private val index = BasicTrustRootIndex(root.certificate)

    @Test
    fun cleanOrdersChainUpToTrustedRootOrThrows() {
        val chain = listOf(leaf.certificate, root.certificate, intermediate.certificate)
        assertEquals(listOf(leaf.certificate, intermediate.certificate, root.certificate), TrustRootChainCleaner(index).clean(chain, "h"))
        // The leaf is not a CA, so a certificate it signed cannot lead to the trusted root.
        val forged = HeldCertificate.Builder().signedBy(leaf).build()
        assertFailsWith<SSLPeerUnverifiedException> { TrustRootChainCleaner(index).clean(listOf(forged.certificate) + chain, "h") }
        assertFailsWith<SSLPeerUnverifiedException> { TrustRootChainCleaner(BasicTrustRootIndex(leaf.certificate)).clean(chain, "h") }
        // Cleaners built over indexes with the same root must compare equal.
        assertEquals(TrustRootChainCleaner(index), TrustRootChainCleaner(BasicTrustRootIndex(root.certificate)))
    }
}
