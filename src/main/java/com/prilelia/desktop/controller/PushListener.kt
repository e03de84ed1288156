package com.prilelia.desktop.controller

import microsoft.exchange.webservices.data.property.complex.FolderId

/**
 * Pairs a configuration with the resolved folder ids whose events it receives.
 */
class PushListener(val pushConfiguration: PushExchangeConfiguration, val folderIds: List<FolderId>, includeParentFolders: Boolean) {
    // always enabled, the constructor argument is not used
    val includeParentFolders: Boolean = true
}
