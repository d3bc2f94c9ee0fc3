/*
 * Works out once, when the object is built, whether the running app's signing certificate looks
 * like a release one, and keeps the answer in isReleaseSigned. The package's signatures are read
 * through PackageManager with the flag that suits the API level. The first one is parsed as an
 * X.509 certificate, and its signature algorithm and issuer name decide the result.
 */
package live.hms.video.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Class to check whether the app is release signed or not
 */
class SignatureChecker(applicationContext: Context) {
    /**
     * Set only in init and never changed after that.
     */
    val isReleaseSigned: Boolean

    init {
        isReleaseSigned = isReleaseSigned(applicationContext)
    }

    /**
     * Returns true if this is compiled and signed in with release key signature
     */
    private fun isReleaseSigned(mContext: Context): Boolean {
        val pm = mContext.packageManager
        var cur_certificate: X509Certificate? = null
        try {
            // From Android P on, signing details come from signingInfo, and older versions use the
            // deprecated signatures array, so this flag and the branch below must stay in step.
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            val pi = pm.getPackageInfo(mContext.packageName, flag)
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // With several signers the current content signers are used, otherwise the signing
                // certificate history; only the first entry of either is checked below.
                if (pi.signingInfo!!.hasMultipleSigners()) {
                    pi.signingInfo!!.apkContentsSigners
                } else {
                    pi.signingInfo!!.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                pi.signatures
            }

            val cert = signatures!![0].toByteArray()
            val input: InputStream = ByteArrayInputStream(cert)
            val cf: CertificateFactory
            var certificate: X509Certificate? = null
            try {
                cf = CertificateFactory.getInstance("X509")
                certificate = cf.generateCertificate(input) as X509Certificate
            } catch (e: CertificateException) {
                // A parse failure leaves certificate null, and both final comparisons then see
                // null, so the result is false.
                e.printStackTrace()
            }
            cur_certificate = certificate
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // An unknown package name counts as not release signed.
            return false
        }
        // SHA256withRSA counts as release; otherwise the issuer must not be the Android debug one
        return cur_certificate?.sigAlgName == "SHA256withRSA" ||
            cur_certificate?.issuerDN?.name?.contains("CN=Android Debug") == false
    }
}
