package com.prilelia.push

/**
 * What the push connection is started with: who receives the messages.
 */
class Settings(val listener: PushListener?)
