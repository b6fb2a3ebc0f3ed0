package com.altatix.notification

/** What is running: its kind, its label, the folder it runs in and where it is shown. */
data class Work(
    val kind: String,
    val label: String,
    val folder: String,
    val link: Link,
)
