package com.prilelia.desktop.network.contacts

// true... Hochgeladen, false... noch nicht hochgeladen
class ImageUploadResult(val hasUploadedImage: Boolean)
