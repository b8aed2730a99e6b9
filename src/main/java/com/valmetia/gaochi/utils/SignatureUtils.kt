/*
 * Computes a request signature. The request path is split into path and query. A canonical string
 * is built from the method, the path without its host prefix, the sorted query parameters and a
 * SHA-256 digest of the body, then signed with HMAC-SHA256 using token as the key. The Base64
 * result has spaces turned into "+" and is URL-encoded, and computeSignature returns null when any
 * step throws.
 */
package com.valmetia.gaochi.utils

import android.text.TextUtils
import android.util.Base64

import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.SignatureException

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.apache.commons.codec.digest.DigestUtils

object SignatureUtils {

    private const val requestUriPrefix = "https://sdk.xylink.com/api/rest/external/v2/"
    private const val requestUriPrefixV1 = "https://sdk.xylink.com/api/rest/external/v1/"
    private const val wssPrefix = "wss://sdk.xylink.com/external/"

    fun computeSignature(
        jsonEntity: String?,
        method: String,
        token: String,
        reqPath: String
    ): String? {
        try {
            // 将reqPath中的参数拿出来
            val reqParams: MutableMap<String, String> = java.util.HashMap()
            // With no "?" the index is -1, so there is no query and the whole path is the URI.
            val index = reqPath.indexOf("?")
            val params = if (index < 0) "" else reqPath.substring(index + 1)
            // dropLastWhile removes trailing empty pieces, so an empty query yields no parameters
            // and "a=1&" yields only a.
            val paramArr = params.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (param in paramArr) {
                // "b=" splits to just ["b"] and is stored with an empty value, while "k=v=w" keeps
                // only "v". If a key repeats, its later value wins.
                val kv = param.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (kv.size == 1) {
                    reqParams[kv[0]] = ""
                } else {
                    reqParams[kv[0]] = kv[1]
                }
            }
            val uri = if (index < 0) reqPath else reqPath.substring(0, index)
            // 待签名字符串
            val sign = computeStringToSign(uri, reqParams, jsonEntity, method)

            // 计算签名
            var signature = calculateHMAC(sign, token)
            // 将空格替换成+号
            signature = signature.replace(" ", "+")
            return URLEncoder.encode(signature, "utf-8")
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * 构造待签名字符串
     *
     * @param requestPath 请求路径部分
     * @param reqParams   query参数
     * @param reqJsonEntity 请求报文的json字符串
     * @return 待签名字符串
     * @throws Exception
     */
    @Throws(Exception::class)
    fun computeStringToSign(
        requestPath: String,
        reqParams: Map<String, String>,
        reqJsonEntity: String?,
        reqMethod: String
    ): String {
        // substring removes prefix.length characters from the front, so requestPath is expected to
        // start with the chosen prefix.
        val prefix = getPrefix(requestPath)

        // 请求方法
        val buff = StringBuffer(reqMethod)
        buff.append("\n")
        // 请求地址：Path部分
        val path = requestPath.substring(prefix.length)
        buff.append(path)
        buff.append("\n")

        // Keys are sorted in natural String order, so {b=2, a=1} is written as "a=1&b=2&".
        val keys = ArrayList(reqParams.keys)
        keys.sort()
        for (key in keys) {
            buff.append(key)
            buff.append("=")
            buff.append(reqParams[key])
            buff.append("&")
        }
        val l = buff.length
        // Drops the last character. That is the trailing "&" after the parameters, or the "\n"
        // after the path when there are none, so the next append leaves exactly one newline.
        // Example: "GET\n/p\n" becomes "GET\n/p", then "\n" is added.
        buff.deleteCharAt(l - 1)
        // 请求Query：如果存在，则为k1=v1&k2=v2的形式，多个参数的顺序是按照参数名的字符串顺序排列。如果不存在则为空字符串，数值之间用&符号连接,最后用\n拼接
        buff.append("\n")

        // 原始字节
        var rawBytes = ByteArray(0)
        if (!TextUtils.isEmpty(reqJsonEntity)) {
            val charset = Charset.forName("utf-8")
            rawBytes = reqJsonEntity!!.toByteArray(charset)
        }
        if (rawBytes.isEmpty()) {
            // 请求内容为空时，也要做Base-64，区别在于：原始字节为空
            buff.append(Base64.encodeToString(DigestUtils.sha256(""), Base64.NO_WRAP))
        } else {
            // 处理原始字节，处理规则：如果长度超过100则截取前100
            if (rawBytes.size > 100) {
                // Only the first 100 bytes of the UTF-8 body go into the digest, so a 250-byte
                // body hashes bytes 0–99.
                val data = ByteArray(100)
                System.arraycopy(rawBytes, 0, data, 0, 100) // 直接copy
                rawBytes = data
            }
            buff.append(Base64.encodeToString(DigestUtils.sha256(rawBytes), Base64.NO_WRAP))
        }

        val string = buff.toString()
        // The canonical string and a separator line are printed to standard output on every call.
        println(string)
        println("------------------")
        return string
    }

    private fun getPrefix(reqPath: String): String {
        // wss URLs and the v2 REST prefix are matched explicitly, and any other path falls back to
        // the v1 prefix.
        return when {
            reqPath.startsWith("wss://") -> {
                wssPrefix
            }
            reqPath.startsWith(requestUriPrefix) -> {
                requestUriPrefix
            }
            else -> {
                requestUriPrefixV1
            }
        }
    }

    /**
     * 计算HMAC
     *
     * @param data     待签名字符串
     * @param key      密钥
     * @return HMAC值
     */
    @Throws(SignatureException::class)
    private fun calculateHMAC(data: String, key: String): String {
        return try {
            // Key and data are both UTF-8 encoded, and NO_WRAP keeps the Base64 on one line. Any
            // failure is rethrown as SignatureException, which computeSignature turns into null.
            val signingKey = SecretKeySpec(
                key.toByteArray(
                    Charset.forName("UTF8")
                ), "HmacSHA256"
            )
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(signingKey)
            Base64.encodeToString(
                mac.doFinal(data.toByteArray(Charset.forName("UTF8"))),
                Base64.NO_WRAP
            )
        } catch (e: Exception) {
            throw SignatureException("Failed to generate HMAC : " + e.message)
        }
    }

}
