/*
 * Reads the sender identities of a Gmail account: address, display name, reply-to, signature and
 * flags, plus the SMTP relay settings in SmtpMsa when one is set.
 */
package com.prilelia.desktop.model.json;

import java.util.List;

/**
 * Gmail API users.settings.sendAs.list (JSON): the addresses the account may send as.
 */
public class GMailSendAs {
    public List<SendAs> sendAs;

    public static class SendAs {
        public String sendAsEmail;
        public String displayName;
        public String replyToAddress;
        public String signature;
        /**
         * These primitive booleans read as false when their key is absent.
         */
        public boolean isDefault;
        public boolean isPrimary;
        public boolean treatAsAlias;
        public SmtpMsa smtpMsa;
        public String verificationStatus;
    }

    public static class SmtpMsa {
        public String host;
        public Integer port;
        public String username;
        public String password;
        public String securityMode;
    }
}
