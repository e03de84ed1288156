/*
 * Shows the MIME part tree of a stored mail message in a tree view, with the selected part's
 * content in a text area. Setting a non-null message loads the message on an IO thread and builds
 * the tree recursively there. It then installs the tree on the JavaFX thread and hides the
 * progress indicator. If loading fails, the error is printed and the indicator is hidden anyway.
 * The selection listener set up in initialize renders whichever part the user picks.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.MailPartNode
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import io.reactivex.Single
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.UnsupportedEncodingException
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.TextArea
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javax.mail.Part
import javax.mail.internet.InternetHeaders
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMultipart

class MailStructureController : Initializable {
	@FXML
	lateinit var treeViewMailStructure: TreeView<MailPartNode>
	@FXML
	lateinit var textAreaMailElement: TextArea
	@FXML
	lateinit var progressIndicator: ProgressIndicator
	
	private var mailMessage: MailMessage? = null
	/**
	 * Gibt mailMessage zurück.
	 */
	fun getMailMessage(): MailMessage? {
		return mailMessage
	}
	/**
	 * Setzt mailMessage.
	 */
	fun setMailMessage(mailMessage: MailMessage?) {
		this.mailMessage = mailMessage
		// A null message only clears the field, leaving the current tree and progress indicator
		// untouched.
		mailMessage?.let { mailMessage1 ->
			Single.fromCallable { MailManager.getImapMessage(mailMessage1) }.subscribeOn(Schedulers.io())
					.map { it.let({
						// The root stands for the whole message and is labeled with its content
						// type alone. Its single child is the same message again, built by
						// buildPartTree, whose label also includes the raw Content-Type header.
						val item = TreeItem<MailPartNode>(MailPartNode(it.contentType, it as Part))
						item.children.add(buildPartTree(it))
						return@let item
					}) }
					.observeOn(JavaFxScheduler.platform())
					.subscribe({ it ->
						treeViewMailStructure.root = it
						it.isExpanded = true
						progressIndicator.isVisible = false
					}, {
						it.printStackTrace()
						progressIndicator.isVisible = false
					})
		}
	}

	private fun buildPartTree(part: Part): TreeItem<MailPartNode> {
		// The label joins all Content-Type header values with commas. If the header is missing,
		// the parentheses are left empty.
		val rootElement = TreeItem(MailPartNode("${part.contentType} (${part.getHeader("Content-Type")?.joinToString() ?: ""})", part))
		
		// Create children, depending on the main type
		try {
			// Only MimeMultipart content gets children, so any other part becomes a leaf. A
			// multipart with count 0 yields the empty range 0..-1 and adds no children.
			val multiPart = part.content as? MimeMultipart
			multiPart?.let { multiPart1 ->
				(0..(multiPart1.count - 1)).forEach {
					rootElement.children.add(buildPartTree(multiPart1.getBodyPart(it)))
				}
			}
		} catch (e: UnsupportedEncodingException) {
			// Fall back to the raw bytes of the part
			val bo = ByteArrayOutputStream()
			part.writeTo(bo)
			// The fallback child has an empty label. It wraps the part's full serialized bytes as
			// the body of a new part with no headers, so selecting it shows the raw source.
			rootElement.children.add(TreeItem(MailPartNode("", MimeBodyPart(InternetHeaders(), bo.toByteArray()) as Part)))
		}
		
		return rootElement
	}

	override fun initialize(location: URL?, resources: ResourceBundle?) {
		treeViewMailStructure.selectionModel.selectedItemProperty().addListener {_ , _, newValue ->
			try {
				// The content's toString is shown, so a multipart part displays its object text
				// rather than its children.
				textAreaMailElement.text = newValue.value.part.content.toString()
			} catch (e: UnsupportedEncodingException) {
				// Fall back to the raw bytes of the part
				val bo = ByteArrayOutputStream()
				newValue.value.part.writeTo(bo)
				// Raw bytes are decoded as UTF-8 no matter what charset the part declares.
				textAreaMailElement.text = bo.toByteArray().toString(Charsets.UTF_8)
			}
		}
	}
}
