package com.galrolin.iptv

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

// Cripto LOCAL pra credenciais lacradas com senha. Aqui a chave PBKDF2-SHA256
// e descriptografa AES-256-GCM (AAD = "galrolin-iptv-sec:"+id).
// Token "iv(12B)+ct+tag(16B)" em base64.
object SecCrypto {

    fun deriveKey(password: String, saltB64: String, iterations: Int): ByteArray {
        val salt = Base64.getDecoder().decode(saltB64)
        // 256 bits gives the 32-byte AES-256 key. A non-positive iteration count throws here and
        // is not caught.
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return f.generateSecret(spec).encoded
    }

    // tokenB64 = "<iv 12B><ciphertext><tag 16B>" em base64 → plaintext.
    fun decryptField(key: ByteArray, tokenB64: String, playerId: String): String {
        if (tokenB64.isBlank()) return ""
        // Bad base64, a wrong key and tampering all return "", the same as an empty field.
        return try {
            val raw = Base64.getDecoder().decode(tokenB64)
            // A token of only the 12-byte IV carries no ciphertext or tag. Longer but still short
            // tokens fail in doFinal instead.
            if (raw.size <= 12) return ""
            val iv = raw.copyOfRange(0, 12)
            val ct = raw.copyOfRange(12, raw.size)   // GCM doFinal exige ct+tag
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, iv))
            // The AAD ties each token to its playerId, so a token decrypted under another id fails
            // the tag check and returns "".
            c.updateAAD(("galrolin-iptv-sec:$playerId").toByteArray(Charsets.UTF_8))
            String(c.doFinal(ct), Charsets.UTF_8)
        } catch (e: Exception) {
            ""   // senha errada / token corrompido
        }
    }

    data class EncProvider(val label: String, val cipherServerUrl: String,
                           val cipherUsername: String, val cipherPassword: String)

    data class UnlockPayload(val name: String, val saltB64: String,
                             val iterations: Int, val providers: List<EncProvider>)
}
