/*
 * Shows one chat conversation as the view half of MessagesPresenter. The presenter pushes state in
 * through the MessagesView callbacks, and the fragment sends user input back: text, ratings,
 * finish-chat answers, retries and paging as the list scrolls. Images reach the presenter as byte
 * arrays from three activity results: a camera photo written to a FileProvider URI, a gallery
 * pick, or a bitmap extra. The presenter and router are injected in onCreate before the superclass
 * runs. Presenter updates run between onStart and onStop, and the adapter's action subscription
 * lives from onViewCreated to onDestroyView. The reversed list keeps adapter position 0 at the
 * bottom, and the last scrolled-to position is restored whenever the list's bottom edge moves.
 */
package ru.obterel.android.feature.chat

import views.MessagesView
import databinding.FragmentMessagesBinding
import extensions.hide
import extensions.show
import images.AvatarLoader
import actions.ChatAction
import models.ChatInfo
import models.ChatMessage
import com.github.terrakok.cicerone.Router
import insets.applyWindowInsets
import app.base.BaseFragment2
import base.viewBinding
import di.ChatComponent
import io.reactivex.rxjava3.disposables.CompositeDisposable
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.core.os.BundleCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

class MessagesFragment: BaseFragment2(), MessagesView {

    /**
     * Moxy takes the instance from providePresenter, which returns this injected field, so
     * injection must happen first (see onCreate).
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: MessagesPresenter

    @ProvidePresenter
    fun providePresenter(): MessagesPresenter {
        return presenter
    }

    /**
     * Created in onViewCreated, so showMessages and showChat assume the view already exists.
     */
    private lateinit var messagesAdapter: MessagesAdapter
    private val binding: FragmentMessagesBinding by viewBinding(FragmentMessagesBinding::bind)
    /**
     * Set by openCamera to the URI the camera writes into and read by the request-100 result; it
     * survives recreation under PHOTO_URI.
     */
    private lateinit var currentPhotoUri : Uri
    /**
     * Adapter position recorded only while the scroll listener sees a non-idle scroll; the layout
     * change listener scrolls back to it.
     */
    private var firstVisiblePosition: Int = 0
    /**
     * Registered in the property initializer because registerForActivityResult must be called
     * before the fragment is created; registering later, such as from a click, throws
     * IllegalStateException.
     */
    private val permissionLauncher: ActivityResultLauncher<String>? = createPermissionLauncher()


    /**
     * Null or disposed means onViewCreated must create a new container.
     */
    private var disposables: CompositeDisposable? = null

    @Inject
    lateinit var router: Router

    /**
     * Each branch needs a matching request code and RESULT_OK, and turns the image into bytes for
     * presenter.sendImage with a null second argument; cancelled results send nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // The non-null cast requires a Bitmap under the "data" extra.
            val data = data?.extras?.get("data") as Bitmap
            val stream = ByteArrayOutputStream()
            data.compress(Bitmap.CompressFormat.PNG, 0, stream)
            val byteArray = stream.toByteArray()
            presenter.sendImage(byteArray, null)
        }

        // Gallery pick started by btnGallery. A missing URI returns with nothing sent, and an
        // IOException while opening or reading shows the default error.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK)  {
            try {
                if (data?.data == null) return
                val stream: InputStream? = requireContext().contentResolver.openInputStream(data.data!!)
                val buffer = ByteArrayOutputStream()
                var nRead: Int
                val bytes = ByteArray(16384)
                stream!!.use { input ->
                    while (input.read(bytes, 0, bytes.size).also { nRead = it } != -1) {
                        buffer.write(bytes, 0, nRead)
                    }
                }

                val byteArray = buffer.toByteArray()
                presenter.sendImage(byteArray, null)

            } catch (ex: IOException) {
                ex.printStackTrace()
                showDefaultError()
            }
        }

        // The camera wrote the full-size photo to currentPhotoUri through EXTRA_OUTPUT, so the
        // photo is read from there and not from the result intent.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val stream: InputStream? = requireContext().contentResolver.openInputStream(currentPhotoUri)
            val buffer = ByteArrayOutputStream()
            var nRead: Int
            val bytes = ByteArray(16384)
            stream!!.use { input ->
                while (input.read(bytes, 0, bytes.size).also { nRead = it } != -1) {
                    buffer.write(bytes, 0, nRead)
                }
            }

            val byteArray = buffer.toByteArray()
            presenter.sendImage(byteArray, null)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection precedes super.onCreate so presenter and router are set before superclass
        // code, including a providePresenter call, can read them.
        getComponent(ChatComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
        // Restores the photo URI if the activity was recreated while the camera app was in front;
        // without it the request-100 result could not find the photo.
        savedInstanceState?.let { BundleCompat.getParcelable(it, PHOTO_URI, Uri::class.java) }?.let { currentPhotoUri = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Guarded because reading an unset lateinit property throws; nothing is saved before the
        // first photo.
        if (::currentPhotoUri.isInitialized) outState.putParcelable(PHOTO_URI, currentPhotoUri)
    }

    override fun onDestroyView() {
        disposables?.takeIf { !it.isDisposed }?.dispose()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Each startUpdates here is paired with stopUpdates in onStop.
        presenter.startUpdates()
    }

    override fun onStop() {
        presenter.stopUpdates()
        super.onStop()
    }

    override fun getLayoutId(): Int? {
        return R.layout.fragment_messages
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // True when disposables is null (first view) or disposed (an earlier view was destroyed).
        // A disposed CompositeDisposable disposes anything added to it at once, so it is replaced.
        if (disposables?.isDisposed != false) {
            disposables = CompositeDisposable()
        }

        binding.appbar.setTitleText(getToolbarTitle())
        // A click anywhere on the app bar leaves the screen through the router.
        binding.appbar.setOnClickListener {
            router.exit()
        }

        val layoutManager = LinearLayoutManager(activity)
        // With reverseLayout, adapter position 0 is drawn at the bottom, so scrollToPosition(0)
        // moves to the bottom of the chat.
        layoutManager.reverseLayout = true
        layoutManager.stackFromEnd = false

        binding.recycler.setLayoutManager(layoutManager)
        messagesAdapter = MessagesAdapter(emptyList(), object: MessagesAdapter.MessagesAdapterListener {


            override fun onRateClick(score: Int) {
                presenter.rateChat(score)
            }

            override fun onImageClick(url: String) {
                val dialog = ImagePreviewDialogFragment()
                dialog.arguments = ImagePreviewDialogFragment.createArguments(url)
                dialog.show(childFragmentManager, "")
            }

            override fun onFinishChatClick(isFinished: Boolean) {
                presenter.answerFinishChat(isFinished)
            }
        })



        binding.recycler.adapter = messagesAdapter

        // Each action pairs a type with a value. PHONE and URL require a non-null value for the !!
        // to pass, URL values are trimmed before parsing, and other types are ignored.
        disposables!!.add(messagesAdapter.observeActions().subscribe {
            when (it.first) {
                ChatAction.ChatActionType.PHONE -> dialPhone(it.second!!)
                ChatAction.ChatActionType.URL -> openUri(Uri.parse(it.second!!.trim()), null)
                else -> {}
            }
        })

        binding.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            // Last scroll state reached through idle -> dragging -> settling; non-zero while the list moves
            private val scrollState = AtomicInteger(0)
            // State values are IDLE 0, DRAGGING 1 and SETTLING 2. From 0 the first compareAndSet
            // takes any new state, DRAGGING then SETTLING moves 1 to 2, and IDLE resets 1 or 2 to
            // 0. Examples: drag, fling, stop gives 0, 1, 2, 0; a smooth scroll starting in
            // SETTLING gives 0, 2, 0.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                scrollState.compareAndSet(0, newState)
                when(newState)  {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        if (!scrollState.compareAndSet(2, newState)) {
                            scrollState.compareAndSet(1, newState)
                        }
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        scrollState.compareAndSet(0, newState)
                    }
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        scrollState.compareAndSet(1, newState)
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val scrollOffset: Int = recyclerView.computeVerticalScrollOffset()
                val scrollExtent: Int = recyclerView.computeVerticalScrollExtent()
                val scrollRange: Int = recyclerView.computeVerticalScrollRange()
                // Offset as a share of the scrollable distance. Example: offset 300, range 2,000
                // and extent 1,400 give 300 × 100 / 600 = 50. When the content fits (range equals
                // extent) at offset 0, 0/0 is NaN, which converts to 0, so more messages are
                // requested.
                val percentage = (scrollOffset * 100.0 / (scrollRange - scrollExtent).toFloat()).toInt()

                // The threshold shrinks as more pages of 20 messages are loaded
                if(percentage < (50.0 / (messagesAdapter.itemCount / 20).coerceAtLeast(1)).toInt()) {
                    // Threshold examples: 20 items give 20 / 20 = 1, so 50%; 100 items give 5, so
                    // 10%; 10 items give 0, raised to 1, so 50%. Every scroll event below the
                    // threshold calls this again.
                    presenter.loadMoreMessages()
                }

                // onScrolled also runs after layout passes, when the state stays 0, so only real
                // scrolling updates the saved position.
                if (scrollState.get() != 0) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                }
            }
        })

        binding.recycler.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if(kotlin.math.abs(oldBottom - bottom) > 0) {
                binding.recycler.scrollToPosition(firstVisiblePosition)
            }
        }

        binding.btnAttach.setOnClickListener {
            if (binding.attachLayout.visibility == View.VISIBLE) {
                binding.attachLayout.visibility = View.GONE
            } else {
                binding.attachLayout.visibility = View.VISIBLE
            }
        }
        binding.btnGallery.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            binding.attachLayout.visibility = View.GONE
            startActivityForResult(intent, 101)
        }
        binding.btnPhoto.setOnClickListener {
            binding.attachLayout.visibility = View.GONE
            openCamera()
        }
        binding.btnSend.setOnClickListener {
            // The field is not cleared here; clear() empties it when the presenter calls it.
            presenter.sendMessage(binding.etMessage.text.toString())

        }
        binding.includeEmpty.switchNotificationBtn.setOnClickListener {
            // On API 33 and up, posting notifications needs the POST_NOTIFICATIONS runtime
            // permission. Older versions have no such prompt, so the app's details settings screen
            // opens instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestNotificationPermission()
            } else {
                val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                i.data = Uri.parse("package:" + requireContext().packageName)
                startActivity(i)
            }
        }

        binding.etMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Non-empty text swaps attach for send and closes the attachment panel; empty text
                // brings the attach button back.
                if (charSequence.isNotEmpty()) {
                    binding.btnAttach.visibility = View.GONE
                    binding.btnSend.visibility = View.VISIBLE
                    binding.attachLayout.visibility = View.GONE
                } else {
                    binding.btnAttach.visibility = View.VISIBLE
                    binding.btnSend.visibility = View.GONE
                }
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })
        binding.errorLayout.btnRetry.setOnClickListener {
            presenter.reload()
        }
    }

    override fun setSendProgress(isProgress: Boolean) {
        binding.progressSend.isVisible = isProgress
    }

    override fun setChatLoading(isLoading: Boolean) {
        // Only the loading case changes the input buttons; ending loading leaves them hidden until
        // clear() or the text watcher shows them again.
        binding.chatLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
        if (isLoading) {
            binding.btnSend.hide()
            binding.btnAttach.hide()
            binding.attachLayout.hide()
        }
    }

    override fun setShimmerVisible(isVisible: Boolean) {
        with(binding) {
            if (isVisible) {
                includeShimmer.layoutShimmer.startShimmer()
                includeShimmer.layoutShimmer.show()
                recycler.hide()
            } else {
                includeShimmer.layoutShimmer.stopShimmer()
                includeShimmer.layoutShimmer.hide()
                recycler.show()
            }
        }
    }

    override fun showMessages(messages: List<ChatMessage>, isScrollStart: Boolean) {
        binding.errorLayout.root.visibility = View.GONE
        setEmptyStateVisible(false)
        // An empty list hides the recycler, and the adapter keeps its previous items.
        binding.recycler.isVisible = messages.isNotEmpty()


        if (messages.isNotEmpty()) {
            val layoutManager = binding.recycler.layoutManager as LinearLayoutManager
            // Measured before the new list is set, so it tells whether the bottom item was visible
            // beforehand; if it was, the view follows new messages.
            val canScrollStart = layoutManager.findFirstVisibleItemPosition() == 0
            messagesAdapter.setMessages(messages.toMutableList())
            if ( isScrollStart || canScrollStart) {
                // Runs 500 ms later, after the update has been laid out; the binding is read
                // through a WeakReference, and the scroll is skipped if the reference has been
                // cleared.
                val binding = WeakReference(binding)
                this.binding.recycler.postDelayed({
                    binding.get()?.recycler?.scrollToPosition(0)
                }, 500)
            }
        }

    }

    override fun clear() {
        binding.btnAttach.visibility = View.VISIBLE
        binding.btnSend.visibility = View.GONE
        // Setting empty text also fires the text watcher, which sets the same button states.
        binding.etMessage.setText("")
    }

    override fun setSendMessageEnabled(isEnabled: Boolean) {

        if (isEnabled) {
            setEmptyStateVisible(false)
        }
        binding.sendMessageLayout.isVisible = isEnabled
    }


    override fun setupInsets() {
        super.setupInsets()
        binding.root.applyWindowInsets { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(left = systemBars.left, right = systemBars.right)
        }
        // getInsets over ime or navigationBars gives the larger bottom value of the two: a 48 px
        // navigation bar and a 900 px keyboard give 900. The bar therefore sits above the keyboard
        // when it is open and above the navigation bar otherwise.
        binding.sendMessageLayout.applyWindowInsets { view, insets ->
            view.updatePadding(
                bottom = insets.getInsets(WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.navigationBars()).bottom
            )
        }
        binding.appbar.applyWindowInsets { view, insets ->
            view.updatePadding(top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
        }
    }


    override fun showChat(chat: ChatInfo) {
        // Closed takes precedence over queued for the adapter's status row; a chat that is neither
        // has the status row hidden.
        if (chat.isClosed()) {
            messagesAdapter.showChatClosed()
        } else if (chat.isInQueue()) {
            messagesAdapter.showQueue(chat.queueInfo())
        } else {
            messagesAdapter.hideChatStatus()
        }

        // The operator header is hidden only while the chat is queued, so a closed chat that is
        // not queued still shows the operator's name and avatar.
        if (chat.isInQueue()) {
            binding.operatorView.visibility = View.GONE
        } else {
            binding.operatorView.visibility = View.VISIBLE
            binding.operatorName.text = chat.operator().name()
            with(binding.avatar) {
                AvatarLoader.loadAvatar(this, chat.operator().avatarUrl())
            }
        }
    }

    override fun clearNotifications(unreadMessages: List<ChatMessage>) {
        // Each message id maps to its hashCode as the notification id, under one fixed tag.
        // Cancelling an id that has no posted notification does nothing.
        unreadMessages.map {
            it.id().hashCode()
        }.forEach {
            NotificationManagerCompat.from(requireContext()).cancel("ru.obterel.android.push.TAG", it)
        }
    }

    override fun showError() {
        binding.recycler.visibility = View.GONE
        binding.errorLayout.root.visibility = View.VISIBLE
    }

    override fun showEmptyState() {
        binding.recycler.hide()
        binding.errorLayout.root.hide()

        setEmptyStateVisible(true)
    }

    private fun setEmptyStateVisible(isEnable: Boolean) {
        with(binding.includeEmpty) {
            if (isEnable) {
                // The banner inside the empty state appears only when app notifications are off.
                setNotificationBannerVisible(!areNotificationsEnabled())
                emptyLayout.show()
            } else {
                emptyLayout.hide()
            }
        }
    }

    private fun setNotificationBannerVisible(isEnable: Boolean) {
        with(binding.includeEmpty) {
            switchNotificationBtn.isVisible = isEnable
            tvSuggestNotifications.isVisible = isEnable
        }
    }

    private fun getToolbarTitle(): String {
        return if (getAppConfig().isServiceChat())  getString(R.string.service_title) else  getString(R.string.operator_title)
    }

    private fun requestNotificationPermission() {
        // createPermissionLauncher never returns null, so the safe call reaches launch; a granted
        // result hides the banner.
        permissionLauncher?.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }


    private fun areNotificationsEnabled(): Boolean {
        return getApp().areNotificationsEnabled()
    }

    private fun dialPhone(phone: String) {
        // Any failure to start a dialer, such as a missing dialer activity, shows the default
        // error instead.
        try {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$phone")
            startActivity(intent)
        } catch (e: Throwable) {
            showDefaultError()
        }
    }



    @Throws(IOException::class)
    private fun createImageFile(): File {

        // createTempFile inserts a unique part after the prefix, so two photos taken in the same
        // second still get separate files.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        )
    }


    private fun createPermissionLauncher(): ActivityResultLauncher<String> {
        return registerForActivityResult(
            RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                setNotificationBannerVisible(false)
            }
        }
    }

    private fun openCamera() {
        // If no activity handles ACTION_IMAGE_CAPTURE, resolveActivity returns null and nothing
        // happens. A failed file creation shows the error and also stops here.
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        takePictureIntent.resolveActivity(requireContext().packageManager)?.also {
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                showDefaultError()
                null
            }

            photoFile?.also {
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws IllegalArgumentException.
                val photoURI: Uri = FileProvider.getUriForFile(
                    requireContext(),
                    getApp().packageName + ".fileprovider",
                    it
                )
                // Stored before launch so that the request-100 result, and onSaveInstanceState if
                // the activity is recreated meanwhile, can find the file.
                currentPhotoUri = photoURI
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivityForResult(takePictureIntent, 100)
            }
        }
    }


    companion object {
        /**
         * Bundle key under which currentPhotoUri is saved and restored.
         */
        private const val PHOTO_URI = "ru.goulash.losossir.extra.PHOTO_URI"
    }

}
