package com.prilelia.desktop.network.mail

typealias SyncParams = SyncOptions

typealias MailSyncOptions = SyncOptions

typealias RelatedEmailsProgress = ProgressListener
