package app.sdk.internal

/** The type of [RenleraWebView.sessionRecord], which records nothing in this SDK: it is always null. */
internal class SessionRecord
