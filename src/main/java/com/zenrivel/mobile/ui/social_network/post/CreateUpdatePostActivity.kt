/*
 * Lets the user write a new post or edit an existing one, with text and attached images. onCreate
 * wires the views to the view model. Submit sends the text with the post and group ids. The
 * repository resource drives the loading state and finishes the screen with RESULT_OK on success.
 * The media list LiveData drives the image strip, the insert button and whether submit is enabled.
 * Picked photos arrive through onActivityResult as a stream whose items go into the view model. A
 * post in the intent selects edit mode, which prefills the text and existing media.
 */
package com.zenrivel.mobile.ui.social_network.post

import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.getDisplayName
import com.zenrivel.mobile.repository.getMediaUrl
import com.zenrivel.mobile.repository.getName
import com.zenrivel.mobile.repository.id
import com.zenrivel.mobile.repository.text
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.authorOf
import com.zenrivel.mobile.repository.avatarUrl
import com.zenrivel.mobile.repository.mediaOf
import com.zenrivel.mobile.repository.mediaPath
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.binding.setAvatar
import com.zenrivel.mobile.ui.binding.CallbackTextWatcher
import com.zenrivel.mobile.ui.community2.CreatePostViewModel
import com.zenrivel.mobile.ui.errors.showErrorDialog
import com.zenrivel.mobile.ui.widget.LoadingActionButton
import com.zenrivel.mobile.util.PhotoPicker
import com.zenrivel.mobile.util.group
import com.zenrivel.mobile.util.post
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class CreateUpdatePostActivity : ViewModelActivity<CreatePostViewModel>() {

    /**
     * ViewModelProvider returns the same activity-scoped instance on each access, so this getter
     * looks the model up rather than creating a new one.
     */
    override val viewModel: CreatePostViewModel get() {
        return ViewModelProvider(this)[CreatePostViewModel::class.java]
    }

    /**
     * These lazy lookups must first run after setContentView in onCreate; a lookup made earlier
     * would return null, and lazy would keep that null.
     */
    private val icon by lazy { findViewById<AppCompatImageView>(R.id.icon) }
    private val userTitle by lazy { findViewById<AppCompatTextView>(R.id.user_title) }
    private val groupTitle by lazy { findViewById<AppCompatTextView>(R.id.group_title) }
    private val titleDivider by lazy { findViewById<View>(R.id.title_divider) }
    private val lockIcon by lazy { findViewById<View>(R.id.lock_icon) }
    private val description by lazy { findViewById<AppCompatTextView>(R.id.description) }
    private val submitButton by lazy { findViewById<LoadingActionButton>(R.id.submit) }
    private val postText by lazy { findViewById<AppCompatEditText>(R.id.post_text) }
    private val closeButton by lazy { findViewById<View>(R.id.close) }
    private val insertImage by lazy { findViewById<View>(R.id.insert_image) }
    private val imageProcessing by lazy { findViewById<View>(R.id.image_processing) }

    /**
     * Both values come from the launching intent; a non-null post switches the screen to editing.
     */
    private val group by lazy { intent.group }
    private val post by lazy { intent.post }

    private val photoPicker by lazy { PhotoPicker(this) }

    /**
     * Holds the image-processing subscriptions so they can be cancelled when the activity
     * finishes.
     */
    private val pickSubscriptions = CompositeDisposable()

    private val postingView by lazy { findViewById<View>(R.id.posting_view) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker returns null for results that are not its own, so only its results start
        // processing.
        val pickImages = photoPicker.onActivityResult(requestCode, resultCode, data)
        if (pickImages != null) {
            // The insert button is hidden while a pick is processed. On success it comes back
            // through the media list observer, and on error it is shown again directly.
            insertImage?.visibility = View.GONE
            imageProcessing?.visibility = View.VISIBLE
            // Declared before assignment so both callbacks can refer to the subscription and
            // dispose it when they run.
            var subscription: Disposable? = null
            subscription = pickImages
                    .subscribe({ item ->
                        imageProcessing?.visibility = View.GONE
                        viewModel.addMedia(item)
                        subscription?.takeIf { !it.isDisposed }?.dispose()
                    }, {
                        imageProcessing?.visibility = View.GONE
                        insertImage?.visibility = View.VISIBLE
                        subscription?.takeIf { !it.isDisposed }?.dispose()
                        Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                    })
            // Added to the composite so onDestroy can cancel a pick that is still running when the
            // activity finishes.
            subscription?.let { pickSubscriptions.add(it) }
        }
    }

    override fun onDestroy() {
        // A rotation keeps the view model, so a pick still in progress goes on for it.
        if (isFinishing) pickSubscriptions.clear()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_new_post)
        // The ViewModel outlives a configuration change, so it is initialized only when new, to keep
        // its state across rotation.
        if (lastNonConfigurationInstance == null) viewModel.initialize(this)
        // Create-mode defaults; edit mode later relabels the button as save.
        submitButton?.setLoading(false)
        submitButton?.setText(R.string.create_post)
        submitButton?.setOnClickListener {
            // Text that may be empty is still sent, because attached media alone can enable the
            // button.
            postText?.text?.toString()?.let { text ->
                viewModel.postMessage(post.id, group.id, text)
            }
        }
        // Loading shows the posting overlay, disables image insertion and moves focus to the
        // overlay. Otherwise focus goes back to the text field.
        viewModel.repository.observe(this, androidx.lifecycle.Observer { resource1 ->
            submitButton?.setLoading(resource1.isLoading)
            postingView?.visibility = if (resource1.isLoading) View.VISIBLE else View.GONE
            insertImage?.isEnabled = !resource1.isLoading
            if (postingView?.visibility == View.VISIBLE) {
                postingView?.requestFocus()
            } else {
                postText?.requestFocus()
            }
            // Success requires not loading, no error and a result; the caller then receives
            // RESULT_OK.
            if (!resource1.isLoading && resource1.error == null && resource1.result != null) {
                setResult(Activity.RESULT_OK)
                finish()
            }
            // Each error emission shows a dialog under the same fragment tag.
            resource1?.error?.let { supportFragmentManager.showErrorDialog(this, "error_tag", it) }
        })
        insertImage?.setOnClickListener { photoPicker.launchPicker() }
        viewModel.getMediaList().observe(this, androidx.lifecycle.Observer { chatMessages ->
            imagesList?.visibility = if (chatMessages?.size ?: 0 > 0) View.VISIBLE else View.GONE
            // The insert button hides at four or more items; for example, 3 items keep it visible
            // and 4 hide it.
            insertImage?.visibility = if (chatMessages == null || chatMessages.size < 4) View.VISIBLE else View.GONE
            // Submit is enabled when there is text or at least one media item.
            submitButton?.isEnabled = postText.text?.isNotEmpty() == true || chatMessages != null && !chatMessages.isEmpty()
        })
        // Applies the same rule as the media observer when the text changes, reading the current
        // media value.
        postText?.addTextChangedListener(CallbackTextWatcher().apply {
            setOnTextChangedListener { s: CharSequence?, _: Int, _: Int, _: Int ->
                submitButton?.isEnabled = if (s.isNullOrEmpty()) {
                    viewModel.getMediaList().value?.isNotEmpty() == true
                } else {
                    true
                }
            }
        })
        // This first access to imagesList and imageAdapter creates the adapter, which subscribes
        // itself to the media list.
        imagesList?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        imagesList.adapter = imageAdapter
        // Starts disabled; the observers re-enable submit once text or media exist.
        submitButton?.isEnabled = false
        val message = post
        if (message != null) {
            submitButton?.setText(R.string.save)
            // Edit mode prefills the field with the post's current text.
            postText?.setText(message.text)
            // Existing media is loaded only into a new ViewModel, because a kept one already holds
            // it (including any additions or removals) after a configuration change.
            if (lastNonConfigurationInstance == null) {
                mediaOf(message)?.takeIf { it.size() > 0 }?.let { viewModel.loadMedia(it) }
            }
        }
        // The header shows the current user's avatar and name. The target name is the group's
        // name, or else the name of the post's author.
        viewModel.dataProviderLiveData.observe(this, androidx.lifecycle.Observer { user: JsonObject? ->
            icon?.let { it.setAvatar(user.avatarUrl(), R.drawable.ic_profile_community_placeholder) }
            userTitle?.text = user.getDisplayName()
            var userDisplayName = group.getName() ?: authorOf(post).getName()
            groupTitle?.text = userDisplayName
            // The divider between user and target appears only when there is a target name.
            titleDivider?.visibility = if (userDisplayName != null) View.VISIBLE else View.GONE
            // The post counts as private if either the author or the group is private. The
            // description then names the target, or the community feed when there is no target
            // name.
            val isPrivatePost = PostUtils.isPrivate(authorOf(post)) || PostUtils.isPrivate(group)
            lockIcon?.visibility = if (isPrivatePost) View.VISIBLE else View.GONE
            if (isPrivatePost) {
                description?.text = getString(R.string.community_posting_privately_to, if (userDisplayName == null) getString(R.string.community_feed) else userDisplayName)
            } else {
                description?.text = getString(R.string.community_posting_publicly_to, if (userDisplayName == null) getString(R.string.community_feed) else userDisplayName)
            }
        })
        closeButton?.setOnClickListener { finish() }
    }

    /**
     * Created on first use in onCreate and registered as a media list observer bound to the
     * activity's lifecycle.
     */
    private val imageAdapter by lazy { ImageListAdapter().apply { viewModel.getMediaList().observe(this@CreateUpdatePostActivity, this) } }

    private val imagesList by lazy { findViewById<RecyclerView>(R.id.images) }

    /**
     * Serves as both the image strip's adapter and the observer that keeps its items in step with
     * the view model.
     */
    private inner class ImageListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), androidx.lifecycle.Observer<ArrayList<JsonObject>?> {
        private val items = ArrayList<JsonObject>()
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ImageViewHolder) {
                val item = items[position]
                holder.bind(item)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_community_image, parent, false)
            val imageViewHolder = ImageViewHolder(itemView)
            return imageViewHolder
        }

        /**
         * Replaces all items on each update, treats null as empty and redraws the whole list.
         */
        override fun onChanged(t: ArrayList<JsonObject>?) {
            items.clear()
            t?.let { items.addAll(it) }
            notifyDataSetChanged()
        }

        private inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val image: AppCompatImageView? = itemView.findViewById(R.id.image)
            private val removeImage: AppCompatImageView? = itemView.findViewById(R.id.remove_image)
            fun bind(media: JsonObject) {
                // Clearing first keeps a recycled holder from showing the previous image while
                // Glide loads. The media URL is used when present, and the local path otherwise.
                image?.setImageDrawable(null)
                image?.let { Glide.with(it)?.load(media.getMediaUrl() ?: mediaPath(media))?.into(it) }
                // Removal goes through the view model; the shortened list returns through
                // onChanged and the media observer.
                removeImage?.setOnClickListener { viewModel.removeMedia(media) }
            }
        }
    }
}
