package com.prilelia.desktop.controller

import microsoft.exchange.webservices.data.property.complex.FolderId

/**
 * What an Exchange contact sync covers: one contact folder, or with no folder id the group list
 * and every contact folder.
 */
class ExchangeFolderRef(val folderId: FolderId? = null)
