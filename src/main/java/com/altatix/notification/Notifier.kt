package com.altatix.notification

/** Tells the person about work that runs while they look elsewhere. */
interface Notifier {
    /** Work has begun; its outcome goes to what this returns. */
    fun begin(work: Work): Running

    /** One piece of work under way. */
    interface Running {
        fun done(title: String)
        fun failed(message: String)
        fun cancelled()
    }

    companion object {
        /** Tells nobody. */
        val NONE: Notifier = object : Notifier {
            override fun begin(work: Work): Running = object : Running {
                override fun done(title: String) = Unit
                override fun failed(message: String) = Unit
                override fun cancelled() = Unit
            }
        }
    }
}
