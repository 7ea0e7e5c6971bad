/*
 * Pairs each service test with its DVRIP message ID and request name.
 */
package com.melvinor.watchpost.core

enum class ServiceCheck(
    internal val id: DVRIPClient.MessageID,
    internal val requestName: String,
) {
    Email(DVRIPClient.MessageID.MailTest, "OPMailTest"),
    Ftp(DVRIPClient.MessageID.FtpTest, ""),
}
