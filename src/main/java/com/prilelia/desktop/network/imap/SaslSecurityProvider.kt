package com.prilelia.desktop.network.imap

import java.nio.charset.StandardCharsets
import java.security.Provider
import javax.security.auth.callback.Callback
import javax.security.auth.callback.CallbackHandler
import javax.security.auth.callback.NameCallback
import javax.security.sasl.SaslClient
import javax.security.sasl.SaslClientFactory

/**
 * Supplies the XOAUTH2 SASL client that signs in to IMAP and SMTP with an OAuth2 access token. The
 * token is read from the session property mail.<protocol>.sasl.mechanisms.oauth2.oauthToken.
 */
class SaslSecurityProvider : Provider("PrileLiaXOAuth2", "1.0", "XOAUTH2 SASL mechanism") {
    init {
        put("SaslClientFactory.XOAUTH2", XOAuth2SaslClientFactory::class.java.name)
    }
}

class XOAuth2SaslClientFactory : SaslClientFactory {
    override fun createSaslClient(mechanisms: Array<out String>, authorizationId: String?, protocol: String?,
                                  serverName: String?, props: MutableMap<String, *>?, cbh: CallbackHandler?): SaslClient? {
        if (!mechanisms.contains("XOAUTH2")) {
            return null
        }
        val token = listOf("mail.$protocol", "mail.${protocol}s", "mail.imaps")
            .firstNotNullOfOrNull { props?.get("$it.sasl.mechanisms.oauth2.oauthToken") as? String } ?: return null
        return XOAuth2SaslClient(token, cbh)
    }

    override fun getMechanismNames(props: MutableMap<String, *>?): Array<String> = arrayOf("XOAUTH2")
}

class XOAuth2SaslClient(private val token: String, private val callbackHandler: CallbackHandler?) : SaslClient {
    private var complete = false

    override fun getMechanismName() = "XOAUTH2"

    override fun hasInitialResponse() = true

    override fun evaluateChallenge(challenge: ByteArray?): ByteArray {
        if (complete) {
            return ByteArray(0)
        }
        val nameCallback = NameCallback("Enter name")
        callbackHandler?.handle(arrayOf<Callback>(nameCallback))
        complete = true
        return "user=${nameCallback.name}\u0001auth=Bearer $token\u0001\u0001".toByteArray(StandardCharsets.UTF_8)
    }

    override fun isComplete() = complete

    override fun unwrap(incoming: ByteArray, offset: Int, len: Int): ByteArray = throw IllegalStateException()

    override fun wrap(outgoing: ByteArray, offset: Int, len: Int): ByteArray = throw IllegalStateException()

    override fun getNegotiatedProperty(propName: String?): Any? = null

    override fun dispose() {
    }
}
