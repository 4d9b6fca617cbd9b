package schedulers

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

object AppSchedulers {

    fun io(): Scheduler = Schedulers.io()
}
