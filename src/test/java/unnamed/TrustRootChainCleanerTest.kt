package unnamed

import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import okhttp3.internal.tls.BasicTrustRootIndex
import okhttp3.tls.HeldCertificate

class TrustRootChainCleanerTest {
    private val root = HeldCertificate.Builder().certificateAuthority(1).build()
    private val intermediate = HeldCertificate.Builder().certificateAuthority(0).signedBy(root).build()
    private val leaf = HeldCertificate.Builder().signedBy(intermediate).build()
    private val index = BasicTrustRootIndex(root.certificate)

    @Test
    fun cleanOrdersChainUpToTrustedRootOrThrows() {
        val chain = listOf(leaf.certificate, root.certificate, intermediate.certificate)
        assertEquals(listOf(leaf.certificate, intermediate.certificate, root.certificate), TrustRootChainCleaner(index).clean(chain, "h"))
        val stranger = BasicTrustRootIndex(leaf.certificate)
        assertFailsWith<SSLPeerUnverifiedException> { TrustRootChainCleaner(stranger).clean(chain, "h") }
        assertEquals(TrustRootChainCleaner(index), TrustRootChainCleaner(BasicTrustRootIndex(root.certificate)))
        assertEquals(index.hashCode(), TrustRootChainCleaner(index).hashCode())
        assertNotEquals(TrustRootChainCleaner(index), TrustRootChainCleaner(stranger))
    }
}
