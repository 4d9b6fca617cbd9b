// Stand-in for the shop's HTTP API, which can't be had here: okhttp's MockWebServer with a Dispatcher, in-memory state seeded from shop.json.
package server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

class ShopServer : Dispatcher() {

    private val gson = Gson()

    private val cardGson = GsonBuilder().serializeNulls().create()
    private val web = MockWebServer().also { it.dispatcher = this }

    val logs = LinkedBlockingQueue<JsonObject>()

    var bonusSystemEnabled = true
    var referralProgramEnabled = true

    var latestVersion: String? = null

    var offline = false

    private val shop: JsonObject = gson.fromJson(File("stubs/server/shop.json").readText(), JsonObject::class.java)

    private val users = mutableMapOf<String, JsonObject>()

    fun addUser(phone: String, name: String? = null): String = UUID.randomUUID().toString().also { token ->
        users[token] = JsonObject().apply {
            addProperty("phone", phone)
            addProperty("name", name)
            add("payCards", JsonArray())
            add("addresses", JsonArray())
            addProperty("unread", 0)
            add("cart", JsonArray())
            add("cartModifiers", JsonObject())
            add("orders", JsonArray())
        }
    }

    fun user(token: String): JsonObject = users.getValue(token)

    val url: String get() = "http://127.0.0.1:${web.port}/api/"

    fun start(): ShopServer = apply {
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("api.url", url)
    }

    fun stop() = web.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse = if (offline) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) else try {
        val route = "${request.method} ${request.requestUrl!!.encodedPath.removePrefix("/api/")}"
        when (route) {
            "POST log" -> {
                logs += body(request)
                MockResponse()
            }
            "GET settings" -> json(JsonObject().apply {
                add("bonusSystem", JsonObject().apply { addProperty("isEnabled", bonusSystemEnabled) })
                add("referralProgram", JsonObject().apply { addProperty("isEnabled", referralProgramEnabled) })
                addProperty("latestVersion", latestVersion)
            })
            "GET auth/types" -> json(shop["loginTypes"])
            "POST auth/code" -> sendCode(body(request))
            "POST auth/verify" -> body(request).let { body ->
                val phone = body["phone"].asString
                if (codes[phone] != body["code"].asString) error("Неверный код")
                else json(JsonObject().apply { addProperty("token", users.entries.firstOrNull { it.value["phone"].asString == "7$phone" }?.key ?: addUser("7$phone")) })
            }
            "GET terms" -> json(JsonObject().apply { add("text", shop[request.param("document") ?: "terms"]) })
            "GET profile" -> userOf(request)?.let(::json) ?: unauthorized
            "POST profile" -> userOf(request)?.let { saveProfile(it, body(request)) } ?: unauthorized
            "DELETE profile" -> users.remove(request.getHeader("Authorization")?.removePrefix("Bearer "))?.let { json(JsonObject()) } ?: unauthorized
            "GET addresses" -> userOf(request)?.let { json(it["addresses"]) } ?: unauthorized
            "POST chat/read" -> userOf(request)?.let { json(it.apply { addProperty("unread", 0) }) } ?: unauthorized
            "POST push/token" -> if (refusePushTokens-- > 0) error("Попробуйте позже") else json(body(request).also { pushTokens[it["deviceId"].asString] = it["token"].asString })
            "POST push/received" -> json(body(request).also(pushReceipts::add))
            "GET chat/unread" -> userOf(request)?.let { json(JsonObject().apply { add("count", it["unread"]) }) } ?: unauthorized
            "GET chat" -> userOf(request)?.let { json(chatInfo(it)) } ?: unauthorized
            "GET chat/messages" -> userOf(request)?.let { json(chatPage(it, request.param("before"))) } ?: unauthorized
            "POST chat/messages" -> userOf(request)?.let { json(addChatMessage(it, "text", body(request)["text"].asString, null)) } ?: unauthorized
            "POST chat/images" -> userOf(request)?.let { user ->
                val id = "${chatImages.size}"
                chatImages[id] = request.body.readByteArray()
                json(addChatMessage(user, "image", request.param("text"), "${url}chat/image?id=$id"))
            } ?: unauthorized
            "GET chat/image" -> chatImages[request.param("id")]?.let { MockResponse().setBody(okio.Buffer().write(it)) } ?: notFound
            "POST chat/answer" -> userOf(request)?.let { answerChat(it, body(request)) } ?: unauthorized
            "GET cities" -> json(shop["cities"])
            "GET departments" -> json(array(inCity("departments", request.param("cityId")!!.toInt()).map(::departmentItem)))
            "GET departments/info" -> json(array(inCity("departments", request.param("cityId")!!.toInt())))
            "GET delivery" -> delivery(request)
            "GET search" -> json(array(search(request)))
            "POST delivery-option" -> deliveryOption(request)
            "GET catalog" -> json(catalog(request.param("sort")))
            "GET catalog/search" -> json(array(searchProducts(request.param("query").orEmpty())))
            "GET stories" -> json(shop["stories"])
            "GET orders/current" -> userOf(request)?.let { json(array(currentOrders(it))) } ?: unauthorized
            "GET cart" -> json(cart(userOf(request)))
            "GET year-review" -> userOf(request)?.let { user -> user["yearReview"]?.let(::json) ?: notFound } ?: unauthorized
            "GET orders/to-rate" -> userOf(request)?.let { user ->
                json(array(user["orders"].asJsonArray.map { it.asJsonObject }.filter { it["status"]?.asString == "delivered" && !it.has("rating") }
                    .map { pick(it, "orderId", "number", "date", "photos") }))
            } ?: unauthorized
            "DELETE cart" -> userOf(request)?.let {
                it.add("cart", JsonArray())
                it.add("cartModifiers", JsonObject())
                json(cart(it))
            } ?: unauthorized
            "GET cart/recommended" -> userOf(request)?.let { user ->
                json(array(all("products").filter { it["categoryId"].asInt == DRINKS && it["id"].asInt !in units(user) }
                    .map { JsonObject().apply { add("productId", it["id"]); add("name", it["name"]); addProperty("count", 0); add("price", it["price"]) } }))
            } ?: unauthorized
            "POST cart/additional" -> userOf(request)?.let { user ->
                val body = body(request)
                val chosen = user.getAsJsonObject("additional") ?: JsonObject().also { user.add("additional", it) }
                chosen.add(body["id"].asString, body["count"])
                json(cart(user))
            } ?: unauthorized
            "POST cart/items" -> userOf(request)?.let { setCount(it, body(request)) } ?: unauthorized
            "GET cart/promos" -> userOf(request)?.let { json(array(promos(it))) } ?: unauthorized
            "POST cart/promo" -> userOf(request)?.let { applyPromo(it, body(request)) } ?: unauthorized
            "DELETE cart/promo" -> userOf(request)?.let {
                it.remove("promo")
                it.remove("reward")
                json(cart(it))
            } ?: unauthorized
            "GET cart/bonuses" -> userOf(request)?.let { json(bonuses(it)) } ?: unauthorized
            "POST cart/bonuses" -> userOf(request)?.let { spendBonuses(it, body(request)["amount"].asInt) } ?: unauthorized
            "GET sbp/banks" -> json(shop["sbpBanks"])
            "GET checkout" -> userOf(request)?.let { json(checkout(it)) } ?: unauthorized
            "POST checkout" -> userOf(request)?.let { user ->
                val body = body(request)
                listOf("change", "email").forEach { key -> body.opt(key)?.let { user.add(key, it) } }
                val option = user.opt("deliveryOption")?.asJsonObject
                body.opt("address")?.asJsonObject?.entrySet()?.forEach { (key, value) -> if (key in ADDRESS_DETAILS) option?.add(key, value) }
                json(checkout(user))
            } ?: unauthorized
            "POST orders" -> userOf(request)?.let { placeOrder(it, body(request)) } ?: unauthorized
            "GET orders" -> userOf(request)?.let { user -> json(array(user["orders"].asJsonArray.map { withStatusName(it.asJsonObject) })) } ?: unauthorized
            "GET bonuses/forecast" -> userOf(request)?.let { json(forecast(it)) } ?: unauthorized
            "GET bonuses/program" -> json(bonusProgram())
            "GET bonuses/card" -> userOf(request)?.let { bonusCard(it)?.let(::json) ?: notFound } ?: unauthorized
            "POST bonuses/card" -> userOf(request)?.let { registerBonusCard(it, body(request)) } ?: unauthorized
            "GET bonuses/code" -> codePicture(request.param("number").orEmpty())
            else -> Regex("GET products/(\\d+)").matchEntire(route)?.groupValues?.get(1)?.toIntOrNull()?.let(::productCard)
                ?: Regex("GET pay/(\\d+)").matchEntire(route)?.groupValues?.get(1)?.let { id ->
                    gatewayResult(order(id)?.opt("paid")?.asBoolean == true)
                } ?: Regex("GET orders/(\\d+)/payment").matchEntire(route)?.groupValues?.get(1)?.let { id ->
                    order(id)?.let { json(JsonObject().apply { addProperty("status", if (it.opt("paid")?.asBoolean == true) "paid" else "waiting") }) }
                }
                ?: Regex("(GET|POST) orders/(\\d+)(/\\w+)?").matchEntire(route)?.groupValues?.let { (_, method, id, action) ->
                    userOf(request)?.let { orderAction(it, method + action, id, request) } ?: unauthorized
                }
                ?: Regex("GET pay/tips/(\\d+)").matchEntire(route)?.groupValues?.get(1)?.let { id ->
                    gatewayResult(order(id)?.has("tipPaid") == true)
                }
                ?: Regex("GET receipts/(\\d+)").matchEntire(route)?.groupValues?.get(1)?.let(::order)?.takeIf { it.has("tipPaid") }?.let {
                    MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                        .setBody("<h1>Чек</h1><p>Чаевые к заказу № ${it["number"].asString}: ${it["tip"].asJsonObject["amount"].asInt} ₽</p>")
                }
                ?: Regex("DELETE pay-cards/(.+)").matchEntire(route)?.groupValues?.get(1)?.let { id ->
                    userOf(request)?.let { user -> json(user.apply { get("payCards").asJsonArray.removeAll { it.asJsonObject["id"].asString == id } }) }
                }
                ?: Regex("(POST|DELETE) addresses/(\\d+)").matchEntire(route)?.groupValues?.let { (_, method, id) -> userOf(request)?.let { saveAddress(it, method, id.toInt(), request) } }
                ?: Regex("GET pages/(\\d+)").matchEntire(route)?.groupValues?.get(1)?.let(::promoPage) ?: notFound
        }
    } catch (e: Exception) {
        MockResponse().setResponseCode(500).setBody(e.toString())
    }

    private fun promoPage(id: String) = shop.getAsJsonArray("stories").map { it.asJsonObject }.firstOrNull { it["pageId"].asString == id }
        ?.let { json(JsonObject().apply { add("id", it["pageId"]); add("title", it["title"]); add("text", it["text"]); add("image", it["preview"]) }) }

    private companion object {
        const val DRINKS = 4
        const val COURIER_STEPS = 10

        val ADDRESS_DETAILS = listOf("isPrivateHouse", "flat", "intercom", "entrance", "floor", "comment")
    }

    val pushTokens = mutableMapOf<String, String>()
    var refusePushTokens = 0
    val pushReceipts = mutableListOf<JsonObject>()

    private val codes = mutableMapOf<String, String>()

    private val chatImages = mutableMapOf<String, ByteArray>()

    private fun chatOf(user: JsonObject) = user.getAsJsonArray("chat") ?: JsonArray().also { user.add("chat", it) }

    private fun chatInfo(user: JsonObject) = JsonObject().apply {
        addProperty("closed", user.has("chatClosed"))
        add("operator", JsonObject().apply { addProperty("name", "Анна") })
    }

    private fun chatPage(user: JsonObject, before: String?): JsonArray {
        if (user.remove("chatPending") != null) {
            addChatMessage(user, "text", "Здравствуйте! Уже разбираюсь", null, true)
            addChatMessage(user, "finish", "Ваш вопрос решён?", null, true)
        }
        val newestFirst = chatOf(user).map { it.asJsonObject }.reversed()
        return array(newestFirst.drop(if (before == null) 0 else newestFirst.indexOfFirst { it["id"].asString == before } + 1).take(20))
    }

    private fun addChatMessage(user: JsonObject, type: String, text: String?, url: String?, isOperator: Boolean = false) = JsonObject().apply {
        addProperty("id", (chatOf(user).size() + 1).toString())
        addProperty("type", type)
        addProperty("text", text)
        addProperty("url", url)
        addProperty("isOperator", isOperator)
        chatOf(user).add(this)
        if (isOperator) user.addProperty("unread", user["unread"].asInt + 1)
        else {
            user.remove("chatClosed")
            user.addProperty("chatPending", true)
        }
    }

    private fun answerChat(user: JsonObject, body: JsonObject): MockResponse {
        val solved = body["solved"]?.asBoolean
        val question = chatOf(user).map { it.asJsonObject }.lastOrNull { it["type"].asString == if (solved == null) "rate" else "finish" } ?: return notFound
        question.addProperty("type", "text")
        question.addProperty("text", "${question["text"].asString} ${body["score"] ?: if (solved == true) "Да" else "Нет"}")
        if (solved == true) user.addProperty("chatClosed", true)
        if (solved != null) addChatMessage(user, if (solved) "rate" else "text", if (solved) "Оцените чат" else "Что осталось нерешённым?", null, true)
        return json(JsonObject())
    }

    fun codeFor(phone: String) = codes[phone]

    private fun sendCode(body: JsonObject): MockResponse {
        val phone = body["phone"].asString
        val code = generateSequence { (1000..9999).random().toString() }.first { it != codes[phone] }
        codes[phone] = code
        println("[shop stand-in] login code for +7$phone by ${body["type"].asString}: $code")
        return json(JsonObject())
    }

    private val unauthorized get() = MockResponse().setResponseCode(401)

    private val notFound get() = MockResponse().setResponseCode(404)

    private fun userOf(request: RecordedRequest) = users[request.getHeader("Authorization")?.removePrefix("Bearer ")]

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun body(request: RecordedRequest): JsonObject = gson.fromJson(request.body.readUtf8(), JsonObject::class.java)

    private fun error(message: String) = json(JsonObject().apply { addProperty("message", message) }).setResponseCode(400)

    private fun RecordedRequest.param(name: String) = requestUrl!!.queryParameter(name)

    private fun array(items: List<JsonElement>) = JsonArray().also { array -> items.forEach(array::add) }

    private fun all(key: String) = shop[key].asJsonArray.map { it.asJsonObject }

    private fun inCity(key: String, cityId: Int?) = all(key).filter { cityId == null || it["cityId"].asInt == cityId }

    private fun km(place: JsonObject, lat: Double, lng: Double): Double {
        val lat1 = Math.toRadians(place["latitude"].asDouble)
        val lat2 = Math.toRadians(lat)
        val dLng = Math.toRadians(lng - place["longitude"].asDouble)
        return 2 * 6371.0 * asin(sqrt(sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLng / 2).pow(2)))
    }

    private fun nearest(places: List<JsonObject>, lat: Double, lng: Double) = places.minByOrNull { km(it, lat, lng) }

    private fun item(title: String, subtitle: String, place: JsonObject) = JsonObject().apply {
        addProperty("title", title)
        addProperty("subtitle", subtitle)
        add("latitude", place["latitude"])
        add("longitude", place["longitude"])
    }

    private fun departmentItem(department: JsonObject) =
        item(department["title"].asString, department["address"].asString, department).apply { add("departmentId", department["id"]) }

    private fun addressTitle(address: JsonObject) = "${address["street"].asString}, ${address["house"].asString}"

    private fun delivery(request: RecordedRequest): MockResponse {
        val city = all("cities").first { it["id"].asInt == request.param("cityId")!!.toInt() }
        val (lat, lng) = request.param("lat")!!.toDouble() to request.param("lng")!!.toDouble()
        val address = nearest(inCity("addresses", city["id"].asInt), lat, lng)?.takeIf { km(it, lat, lng) <= 0.3 }
            ?: return error("Не удалось определить адрес")
        val (aLat, aLng) = address["latitude"].asDouble to address["longitude"].asDouble
        val distance = nearest(inCity("departments", city["id"].asInt), aLat, aLng)?.let { km(it, aLat, aLng) }
        if (distance == null || distance > city["zoneKm"].asDouble) return error("Сюда мы пока не доставляем")
        val terms = shop["delivery"].asJsonObject
        val minTime = terms["baseMinutes"].asInt + (terms["minutesPerKm"].asDouble * distance).roundToInt()
        return json(item(addressTitle(address), city["name"].asString, address).apply {
            add("priceTime", JsonObject().apply {
                add("fixedPrice", terms[if (distance > terms["farKm"].asDouble) "farPrice" else "price"])
                addProperty("minTime", minTime)
                addProperty("maxTime", minTime + terms["spreadMinutes"].asInt)
                add("terms", array(listOf(JsonObject().apply { add("fromSum", terms["freeFrom"]); addProperty("price", 0) })))
            })
        })
    }

    private fun search(request: RecordedRequest): List<JsonObject> {
        val cityId = request.param("cityId")!!.toInt()
        val words = request.param("query").orEmpty().lowercase().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        fun matches(vararg texts: String) = texts.any { text -> words.all { text.lowercase().contains(it) } }
        if (request.param("type") == "SELF") {
            return inCity("departments", cityId).filter { matches(it["title"].asString, it["address"].asString) }.map(::departmentItem)
        }
        if (words.isEmpty()) return emptyList()
        val cityName = all("cities").first { it["id"].asInt == cityId }["name"].asString
        return inCity("addresses", cityId).filter { matches(addressTitle(it)) }.take(10).map { item(addressTitle(it), cityName, it) }
    }

    private fun deliveryOption(request: RecordedRequest): MockResponse {
        val option = body(request)
        val user = userOf(request)
        user?.add("deliveryOption", option)
        val saved = user?.getAsJsonArray("addresses")
        if (option["type"].asString == "DELIVERY" && saved?.none { it.asJsonObject["shortAddress"] == option["title"] } == true) saved.add(JsonObject().apply {
            addProperty("id", (saved.maxOfOrNull { it.asJsonObject["id"].asInt } ?: 0) + 1)
            add("shortAddress", option["title"])
            add("latitude", option["latitude"])
            add("longitude", option["longitude"])
        })
        return json(JsonObject().apply { add("stopList", array(stops(user, option))) })
    }

    private fun stops(user: JsonObject?, option: JsonObject): List<JsonElement> {
        val departmentId = option["departmentId"]?.takeUnless { it.isJsonNull }?.asInt
        val department = if (option["type"]?.asString == "SELF" && departmentId != null) {
            all("departments").find { it["id"].asInt == departmentId }
        } else {
            val cityId = option["cityId"]?.takeUnless { it.isJsonNull }?.asInt
            nearest(inCity("departments", cityId), option["latitude"].asDouble, option["longitude"].asDouble)
        }
        val cart = user?.get("cart")?.asJsonArray?.map { it.asString }.orEmpty()
        return department?.get("stopList")?.asJsonArray?.filter { it.asJsonObject["id"].asString in cart }.orEmpty()
    }

    private fun product(id: Int) = all("products").find { it["id"].asInt == id }

    private fun pick(item: JsonObject, vararg keys: String) = JsonObject().also { out -> keys.forEach { out.add(it, item[it]) } }

    private val cardKeys = listOf(
        "tags", "rating", "reviewsCount", "ratingScores", "energy", "proteins", "fats", "carbohydrates", "composition", "shelfLife",
        "storageConditions", "allergens", "manufacturer", "modifierGroups", "replacementModifierGroup", "setProducts", "excludeIngredients"
    )

    private fun listed(product: JsonObject) = product.deepCopy().apply { cardKeys.forEach { remove(it) } }

    private fun catalog(sort: String?) = JsonObject().apply {
        add("categories", array(all("categories").map { category ->
            val products = all("products").filter { it["categoryId"].asInt == category["id"].asInt }
            val sorted = when (sort) {
                "price_asc" -> products.sortedBy { it["price"].asDouble }
                "price_desc" -> products.sortedByDescending { it["price"].asDouble }
                "name" -> products.sortedBy { it["name"].asString.lowercase() }
                else -> products
            }
            pick(category, "id", "name").apply { add("products", array(sorted.map(::listed))) }
        }))
    }

    private fun searchProducts(query: String): List<JsonObject> {
        val words = query.lowercase().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }.ifEmpty { return emptyList() }
        return all("products").filter { p -> words.all { p["name"].asString.lowercase().contains(it) } }
            .map { pick(it, "id", "categoryId", "name", "price", "weight", "photo") }
    }

    private fun JsonObject.opt(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }

    private fun productCard(id: Int): MockResponse {
        val p = product(id) ?: return notFound
        val reviews = p.opt("reviewsCount")?.asInt ?: 0
        val item = JsonObject().apply {
            add("id", p["id"])
            add("title", p["name"])
            add("description", p.opt("description") ?: JsonPrimitive(""))
            add("weight", p.opt("weight") ?: JsonPrimitive(""))
            add("photos", array(listOfNotNull(p.opt("photo"))))
            add("price", p["price"])
            add("oldPrice", p.opt("oldPrice") ?: JsonNull.INSTANCE)
            addProperty("maxCount", 10)
            addProperty("count", 0)
            add("discount", p.opt("discount") ?: JsonNull.INSTANCE)
            add("tags", p.opt("tags") ?: JsonArray())
            add("rating", p.opt("rating")?.takeIf { reviews > 0 } ?: JsonPrimitive(-1))
            addProperty("reviewsCount", reviews)
            add("ratingScores", p.opt("ratingScores") ?: JsonArray())
            listOf("energy", "proteins", "fats", "carbohydrates").forEach { add(it, p.opt(it) ?: JsonNull.INSTANCE) }
            add("composition", p.opt("composition") ?: JsonPrimitive(""))
            listOf("shelfLife", "storageConditions", "allergens", "manufacturer").forEach { add(it, p.opt(it) ?: JsonNull.INSTANCE) }
            add("modifiers", JsonArray())
            add("modifierGroups", p.opt("modifierGroups") ?: JsonArray())
            add("replacementModifierGroup", p.opt("replacementModifierGroup") ?: JsonNull.INSTANCE)
            add("setProducts", p.opt("setProducts") ?: JsonNull.INSTANCE)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(cardGson.toJson(JsonObject().apply {
            add("product", item)
            add("excludeIngredients", p.opt("excludeIngredients") ?: JsonArray())
            addProperty("isCombo", false)
            addProperty("isAvailable", true)
        }))
    }

    private fun groupModifiers(product: JsonObject) = (product.opt("modifierGroups")?.asJsonArray ?: JsonArray())
        .flatMap { it.asJsonObject["modifiers"].asJsonArray }.map { it.asJsonObject }.associateBy { it["id"].asInt }

    private fun replacements(product: JsonObject) = (product.opt("replacementModifierGroup")?.asJsonObject?.opt("modifiers")?.asJsonArray ?: JsonArray())
        .map { it.asJsonObject }.associateBy { it["id"].asInt }

    private fun chosen(user: JsonObject?, productId: Int) =
        user?.get("cartModifiers")?.takeIf { it.isJsonObject }?.asJsonObject?.get(productId.toString())?.asJsonArray?.map { it.asInt }.orEmpty()

    private fun linePrice(product: JsonObject, modifiers: List<Int>): BigDecimal {
        val extras = groupModifiers(product)
        val replacement = replacements(product).let { byId -> modifiers.firstNotNullOfOrNull { byId[it] } }
        return modifiers.mapNotNull { extras[it] }.fold((replacement ?: product)["price"].asBigDecimal) { sum, m -> sum + m["price"].asBigDecimal }
    }

    private val statusNames = mapOf("new" to "Новый", "cooking" to "Готовится", "delivering" to "В пути", "delivered" to "Доставлен")

    private fun currentOrders(user: JsonObject) = user["orders"].asJsonArray.map { it.asJsonObject }
        .filter { it["status"]?.asString != "delivered" }.map { pick(withStatusName(it), "orderId", "number", "status", "statusName") }

    private fun units(user: JsonObject?) = user?.get("cart")?.asJsonArray?.map { it.asInt }.orEmpty().groupingBy { it }.eachCount()

    private fun counts(user: JsonObject?) = units(user).mapNotNull { (id, n) -> product(id)?.let { it to n } }

    private fun total(user: JsonObject?) =
        counts(user).fold(BigDecimal.ZERO) { sum, (p, n) -> sum + linePrice(p, chosen(user, p["id"].asInt)) * n.toBigDecimal() } +
            additional(user).fold(BigDecimal.ZERO) { sum, it -> sum + it["price"].asBigDecimal * it["count"].asBigDecimal }

    private fun additional(user: JsonObject?) = all("additional").map {
        it.deepCopy().apply { addProperty("count", user?.getAsJsonObject("additional")?.get(it["id"].asString)?.asInt ?: 0) }
    }

    private fun cart(user: JsonObject?) = JsonObject().apply {
        val counts = counts(user)
        add("items", array(counts.map { (p, n) ->
            val modifiers = chosen(user, p["id"].asInt)
            JsonObject().apply {
                add("productId", p["id"])
                add("name", p["name"])
                addProperty("count", n)
                addProperty("price", linePrice(p, modifiers))
                add("modifiers", array(modifiers.map { JsonPrimitive(it) }))
            }
        }))
        addProperty("itemCount", counts.sumOf { it.second })
        addProperty("totalAmount", total(user) - discount(user) - (user?.let { bonuses(it)["spent"].asBigDecimal } ?: BigDecimal.ZERO))
        add("minimumAmount", shop["minimumAmount"])
        add("additional", array(additional(user)))
        user?.get("deliveryOption")?.let { add("stopList", array(stops(user, it.asJsonObject))) }
    }

    private fun setCount(user: JsonObject, body: JsonObject): MockResponse {
        val id = body.opt("productId")?.asInt ?: return error("Товар не найден")
        val product = product(id) ?: return error("Товар не найден")
        val modifiers = body.opt("modifiers")?.asJsonArray?.map { it.asInt }
        if (modifiers != null) {
            val replacements = replacements(product)
            if (modifiers.any { it !in groupModifiers(product) && it !in replacements }) return error("Модификатор не найден")
            if (modifiers.count { it in replacements } > 1) return error("Можно выбрать только один вариант")
        }
        val count = body.opt("count")?.asInt ?: 1
        val units = LinkedHashMap(units(user)).apply { put(id, count) }
        user.add("cart", array(units.flatMap { (k, n) -> List(n.coerceAtLeast(0)) { JsonPrimitive(k) } }))
        val chosen = user["cartModifiers"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject().also { user.add("cartModifiers", it) }
        when {
            count <= 0 -> chosen.remove(id.toString())
            modifiers != null -> chosen.add(id.toString(), array(modifiers.map { JsonPrimitive(it) }))
        }
        return json(cart(user))
    }

    private fun forecast(user: JsonObject) = JsonObject().apply {
        addProperty("amount", total(user).multiply(BigDecimal("0.05")).setScale(0, RoundingMode.DOWN).toPlainString())
    }

    private fun promo(id: Int) = all("promos").firstOrNull { p ->
        p["id"].asInt == id || p.getAsJsonArray("rewards")?.any { it.asJsonObject["id"].asInt == id } == true
    }

    private fun minSum(promo: JsonObject) = promo.opt("minSum")?.asBigDecimal ?: BigDecimal.ZERO

    private fun discount(user: JsonObject?) = user?.opt("promo")?.asInt?.let(::promo)?.takeIf { total(user) >= minSum(it) }
        ?.opt("percent")?.let { total(user) * it.asBigDecimal / BigDecimal(100) } ?: BigDecimal.ZERO

    private fun promos(user: JsonObject) = all("promos").filter { !it.has("code") || it["id"].asInt == user.opt("promo")?.asInt }.map { p ->
        val applied = p["id"].asInt == user.opt("promo")?.asInt
        pick(p, "id", "title", "disclamerText").apply {
            addProperty("isApplied", applied)
            add("rewards", array(p.getAsJsonArray("rewards")?.map { it.asJsonObject }.orEmpty().map { reward ->
                reward.deepCopy().apply {
                    addProperty("state", when {
                        applied && user.opt("reward")?.asInt == reward["id"].asInt -> "RECEIVED"
                        total(user) < minSum(p) -> "LOCKED"
                        else -> "AVAILABLE"
                    })
                }
            }))
        }
    }

    private fun applyPromo(user: JsonObject, body: JsonObject): MockResponse {
        val id = body.opt("id")?.asInt
        val promo = body.opt("code")?.asString?.trim()?.let { code -> all("promos").firstOrNull { it.opt("code")?.asString.equals(code, true) } }
            ?: id?.let(::promo) ?: return error("Промокод не найден")
        val current = user.opt("promo")?.asInt
        return when {
            promo.opt("expired")?.asBoolean == true -> error("Срок действия промокода истёк")
            current != null && current != promo["id"].asInt -> error("Уже применена другая акция: сначала отмените её")
            total(user) < minSum(promo) -> error("Действует для заказа от ${minSum(promo).toPlainString()} ₽")
            else -> {
                user.addProperty("promo", promo["id"].asInt)
                if (id != null && id != promo["id"].asInt) user.addProperty("reward", id) else user.remove("reward")
                user.remove("bonuses")
                json(cart(user))
            }
        }
    }

    private fun bonuses(user: JsonObject) = JsonObject().apply {
        val balance = user.getAsJsonObject("bonusCard")?.opt("balance")?.asInt ?: 0
        val available = ((total(user) - discount(user)) * shop["bonusPaymentPercent"].asBigDecimal / BigDecimal(100)).toInt().coerceAtMost(balance)
        addProperty("balance", balance)
        addProperty("available", available)
        addProperty("spent", (user.opt("bonuses")?.asInt ?: 0).coerceAtMost(available))
    }

    private fun spendBonuses(user: JsonObject, amount: Int): MockResponse {
        val available = bonuses(user)["available"].asInt
        if (amount > available) return error("Можно списать не больше $available бонусов")
        user.addProperty("bonuses", amount)
        if (amount > 0) {
            user.remove("promo")
            user.remove("reward")
        }
        return json(cart(user))
    }

    fun pay(orderId: Int) = order(orderId.toString())!!.addProperty("paid", true)

    private fun order(id: String) = users.values.flatMap { it["orders"].asJsonArray }.map { it.asJsonObject }.firstOrNull { it["orderId"].asString == id }

    private fun nearestMinutes(option: JsonObject?) = shop["delivery"].asJsonObject.let {
        it["baseMinutes"].asInt + if (option?.opt("type")?.asString == "SELF") 0 else it["spreadMinutes"].asInt
    }

    private fun checkout(user: JsonObject) = cart(user).apply {
        val option = user.opt("deliveryOption")?.asJsonObject
        val goods = total(user)
        val terms = shop["delivery"].asJsonObject
        val deliveryCost = if (option?.opt("type")?.asString == "SELF" || goods >= terms["freeFrom"].asBigDecimal) BigDecimal.ZERO else terms["price"].asBigDecimal
        addProperty("purchasedAmount", goods)
        addProperty("discount", goods - this["totalAmount"].asBigDecimal)
        add("bonusesSpent", bonuses(user)["spent"])
        add("bonusesGained", forecast(user)["amount"])
        addProperty("deliveryCost", deliveryCost)
        add("freeDeliveryThreshold", terms["freeFrom"])
        addProperty("total", this["totalAmount"].asBigDecimal + deliveryCost)
        addProperty("nearestDate", System.currentTimeMillis() + 60_000L * nearestMinutes(option))
        add("deliveryOption", option)
        add("paymentTypes", array(all("paymentTypes") + user["payCards"].asJsonArray.map { it.asJsonObject }.map { card ->
            JsonObject().apply {
                addProperty("code", 2)
                addProperty("title", "Карта ${card["number"].asString}")
                addProperty("savedKind", "SAVED_CARD")
                add("cardId", card["id"])
            }
        }))
        add("compensations", user.opt("compensations") ?: JsonArray())
        add("banknotes", shop["banknotes"])
        add("email", user.opt("email"))
        add("change", user.opt("change"))
        addProperty("cardKey", Base64.getEncoder().encodeToString(gatewayKeys.public.encoded))
    }

    private val gatewayKeys by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }

    private fun card(cryptogram: String) = runCatching {
        String(Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, gatewayKeys.private) }.doFinal(Base64.getDecoder().decode(cryptogram)))
    }.getOrNull()

    private fun placeOrder(user: JsonObject, body: JsonObject): MockResponse {
        val option = user.opt("deliveryOption")?.asJsonObject ?: return error("Выберите адрес доставки")
        if (counts(user).isEmpty()) return error("Корзина пуста")
        val stops = stops(user, option)
        if (stops.isNotEmpty()) return json(JsonObject().apply { add("stopList", array(stops)) })
        val nearest = System.currentTimeMillis() + 60_000L * nearestMinutes(option)
        val date = body.opt("deliveryDate")?.asLong
        if (date != null && date < nearest - 60_000L) return json(JsonObject().apply {
            add("timeChanged", JsonObject().apply {
                addProperty("message", "Ближайшее время изменилось")
                addProperty("date", nearest)
            })
        })
        val checkout = checkout(user)
        val compensation = user.opt("compensations")?.asJsonArray?.map { it.asJsonObject }?.firstOrNull { it["id"] == body.opt("compensationId") }
        val code = body["paymentType"].asInt
        if (code == 6 && body.opt("cryptogram")?.asString?.let(::card) == null) return error("Не удалось прочитать данные карты")
        val id = users.values.sumOf { it["orders"].asJsonArray.size() } + 1
        val order = pick(checkout, "items", "total").apply {
            addProperty("orderId", id)
            addProperty("number", "${1000 + id}")
            addProperty("status", "new")
            addProperty("date", System.currentTimeMillis() / 1000)
            addProperty("paymentType", code)
            add("address", option["title"])
            add("latitude", option["latitude"])
            add("longitude", option["longitude"])
            addProperty("deliveryType", option["type"].asString.lowercase())
            add("email", body.opt("email"))
            add("change", checkout["change"])
            add("deliveryDate", body.opt("deliveryDate"))
            compensation?.let { addProperty("total", checkout["total"].asBigDecimal - it["amount"].asBigDecimal) }
        }
        user["orders"].asJsonArray.add(order)
        listOf("additional", "promo", "reward", "bonuses", "change").forEach(user::remove)
        user.add("cart", JsonArray())
        user.add("cartModifiers", JsonObject())
        return json(pick(order, "orderId", "number").apply {
            if (code == 2 || code == 3 || code == 6) addProperty("paymentUrl", "${url}pay/$id")
        })
    }

    private fun gatewayResult(paid: Boolean) = MockResponse().setResponseCode(302).setHeader("Location", "${url}result?success=${if (paid) 1 else 0}")

    fun payTip(orderId: Int) = order(orderId.toString())!!.addProperty("tipPaid", true)

    private fun withStatusName(order: JsonObject) = order.deepCopy().apply { addProperty("statusName", statusNames[order["status"].asString]) }

    private fun orderAction(user: JsonObject, action: String, id: String, request: RecordedRequest): MockResponse {
        val order = user["orders"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["orderId"].asString == id } ?: return notFound
        return when (action) {
            "GET" -> json(withStatusName(order).apply {
                add("tipTypes", array(all("paymentTypes").filter { it["code"].asInt == 2 } + JsonObject().apply { addProperty("code", 5); addProperty("title", "Google Pay") }))
            })
            "GET/courier" -> json(courier(order))
            "POST/rating" -> json(order.apply { add("rating", body(request)["rating"]) })
            "POST/tips" -> body(request).let { tip ->
                order.add("tip", tip)
                if (tip.opt("token") != null) order.addProperty("tipPaid", true)
                json(JsonObject().apply { if (tip.opt("token") == null) addProperty("paymentUrl", "${url}pay/tips/$id") })
            }
            "GET/tips" -> json(JsonObject().apply {
                addProperty("status", if (order.has("tipPaid")) "paid" else "waiting")
                addProperty("receiptUrl", "${url}receipts/$id")
            })
            else -> notFound
        }
    }

    private fun courier(order: JsonObject): JsonObject {
        val latitude = order["latitude"].asDouble
        val longitude = order["longitude"].asDouble
        val from = nearest(all("departments"), latitude, longitude)!!
        val step = (order.opt("courierStep")?.asInt ?: 0) + 1
        order.addProperty("courierStep", step)
        val share = minOf(step, COURIER_STEPS).toDouble() / COURIER_STEPS
        return JsonObject().apply {
            addProperty("latitude", from["latitude"].asDouble + (latitude - from["latitude"].asDouble) * share)
            addProperty("longitude", from["longitude"].asDouble + (longitude - from["longitude"].asDouble) * share)
            add("deliveryType", order["deliveryType"])
        }
    }

    private fun saveAddress(user: JsonObject, method: String, id: Int, request: RecordedRequest): MockResponse {
        val saved = user.getAsJsonArray("addresses")
        val address = saved.map { it.asJsonObject }.firstOrNull { it["id"].asInt == id } ?: return notFound
        if (method == "DELETE") return json(saved.apply { remove(address) })
        val body = body(request)
        if (body.opt("isPrivateHouse")?.asBoolean != true && body.opt("flat")?.asString.isNullOrBlank()) return error("Укажите квартиру")
        (ADDRESS_DETAILS + "name").forEach { key -> address.add(key, body.opt(key)) }
        return json(saved)
    }

    private fun bonusProgram() = shop["bonusProgram"].asJsonObject.deepCopy().apply { add("paymentPercent", shop["bonusPaymentPercent"]) }

    private fun bonusCard(user: JsonObject) = user.opt("bonusCard")?.asJsonObject?.apply {
        val history = opt("history")?.asJsonArray ?: JsonArray().also { add("history", it) }
        val spent = { opt("spentSum")?.asBigDecimal ?: BigDecimal.ZERO }
        val level = { bonusProgram()["statuses"].asJsonArray.map { it.asJsonObject }.run { firstOrNull { spent() < it["sum"].asBigDecimal } ?: last() } }
        for (order in user["orders"].asJsonArray.map { it.asJsonObject }.filter { it["status"]?.asString == "delivered" && it !in history.map { it.asJsonObject["order"] } }) {
            val amount = (order["total"].asBigDecimal * level()["cashback"].asBigDecimal / BigDecimal(100)).toInt()
            history.add(JsonObject().apply { add("order", order); add("number", order["number"]); addProperty("amount", amount) })
            addProperty("balance", (opt("balance")?.asInt ?: 0) + amount)
            addProperty("spentSum", spent() + order["total"].asBigDecimal)
        }
        add("status", level()["number"])
        add("cashbackPercentage", level()["cashback"])
        addProperty("toReachNextStatus", level()["sum"].asBigDecimal - spent())
        addProperty("codeUrl", "${url}bonuses/code?number=${opt("number")?.asString}")
    }

    private fun registerBonusCard(user: JsonObject, body: JsonObject): MockResponse {
        val name = "${body.opt("name")?.asString} ${body.opt("surname")?.asString}"
        return when {
            user.has("bonusCard") -> error("Карта уже есть")
            !Regex("\\p{L}+ \\p{L}+").matches(name) || body.opt("sex")?.asInt !in listOf(1, 2) || body.opt("birthday") == null -> error("Заполните поля")
            else -> saveProfile(user, body).takeIf { it.status.contains(" 400 ") } ?: json(user.apply {
                add("surname", body["surname"])
                add("bonusCard", JsonObject().apply {
                    addProperty("number", "${2_000_000_000_000L + users.values.count { it.has("bonusCard") }}")
                    addProperty("holderName", name)
                    addProperty("balance", 0)
                })
            }.let(::bonusCard)!!)
        }
    }

    private fun codePicture(number: String) = MockResponse().setBody(okio.Buffer().also { out ->
        val image = java.awt.image.BufferedImage(360, 80, 1)
        image.createGraphics().apply { fillRect(0, 0, 360, 80); color = java.awt.Color.BLACK; drawString(number, 9, 45) }
        javax.imageio.ImageIO.write(image, "png", out.outputStream())
    })

    private fun saveProfile(user: JsonObject, body: JsonObject): MockResponse {
        val email = body.opt("email")?.asString.orEmpty()
        val sex = body.opt("sex")?.asInt
        val birthday = body.opt("birthday")?.asLong
        return when {
            email.isNotEmpty() && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> error("Неверный e-mail")
            sex != null && user.opt("sex")?.asInt.let { it != null && it != sex } -> error("Пол можно указать только один раз")
            birthday != null && user.opt("birthday")?.asJsonObject?.get("date")?.asLong.let { it != null && it != birthday } ->
                error("Дату рождения можно указать только один раз")
            else -> {
                listOf("name", "email", "sex", "agreementAccepted", "consentGiven").forEach { key -> body.opt(key)?.let { user.add(key, it) } }
                birthday?.let { user.add("birthday", JsonObject().apply { addProperty("date", it); addProperty("canEdit", false) }) }
                json(user)
            }
        }
    }
}
