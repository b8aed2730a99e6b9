/*
 * Encrypts bytes with an RSA public key supplied as Base64 text. The string is Base64-decoded and
 * parsed by a KeyFactory as an X.509 encoded key. The key then drives a PKCS#1 v1.5 cipher from
 * the "BC" provider. Input is fed in blockSize-sized chunks, and each chunk's ciphertext is
 * appended to one output array.
 */
package com.valmetia.gaochi.utils

import android.util.Base64

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

//使用BouncyCastle加密
object RsaUtil {

    //rsa公钥加密
    fun encryptByPublicKey(data: ByteArray, keyString: String): ByteArray {
        val cipher =
            Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC")
        //得到公钥
        val publicKey = getPublicKey(keyString)
        //对数据加密
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        //分块处理数据
        val bout = ByteArrayOutputStream()
        var i = 0
        var offSet = 0
        // Each doFinal call encrypts one chunk on its own, and offSet is recomputed from the chunk
        // count i. Example: with blockSize 100 and 250 input bytes, the chunks are 0–99, 100–199
        // and 200–249, giving three appended ciphertext blocks. Empty data skips the loop and
        // returns an empty array.
        while ((data.size - offSet) > 0) {
            var cache: ByteArray
            cache =
                if (data.size - offSet > cipher.blockSize) {
                    cipher.doFinal(data, offSet, cipher.blockSize)
                } else {
                    cipher.doFinal(data, offSet, data.size - offSet)
                }
            bout.write(cache, 0, cache.size)
            i++
            offSet = i * cipher.blockSize
        }
        return bout.toByteArray()
    }

    /** 得到公钥 */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun getPublicKey(keyStr: String): PublicKey {
        val byteKey = Base64.decode(keyStr.toByteArray(), Base64.DEFAULT)
        return generatePublicKey(byteKey, "RSA")
    }

    /*** 得到公钥  */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun generatePublicKey(bytes: ByteArray, keypairAlgorithm: String): PublicKey {
        val x509KeySpec = X509EncodedKeySpec(bytes)
        val factory = KeyFactory.getInstance(keypairAlgorithm)
        return factory.generatePublic(x509KeySpec)
    }

}
