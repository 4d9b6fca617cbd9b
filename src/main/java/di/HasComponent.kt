package di

interface HasComponent<T> {
    fun getComponent(): T
}
