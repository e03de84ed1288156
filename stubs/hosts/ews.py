"""Stand-in for an Exchange Web Services endpoint (SOAP at /EWS/Exchange.asmx, as the ews-java-api client speaks it)
with one mailbox kept in memory. It is not Exchange: it answers the SOAP operations the program sends, dispatched by
the operation's element name through OPERATIONS (other areas add their operations there as new functions). Folders
and items of every kind (contacts, tasks, calendar items, messages) are stored as the XML the client sent, so the
generic operations work for all of them: FindFolder, GetFolder, CreateFolder, DeleteFolder, CreateItem, GetItem,
UpdateItem (set and delete of plain, indexed and extended fields), DeleteItem, MoveItem and SyncFolderItems with
sync states. A task's Status follows its PercentComplete, and IsComplete is derived from both. ResolveNames searches
the contacts of the mailbox, which stand for the directory too. Accounts point at it with the URL
http://localhost:<port>/exchange.localhost/EWS/Exchange.asmx; a request that sends mail must sign in (Basic, asked for
with a 401, or a bearer token), but the password is not checked: the signed-in user is the mailbox owner.
"""
import base64
import itertools
import xml.etree.ElementTree as ET

import server

HOSTS = ["outlook.office365.com", "exchange.localhost"]

SOAP = "http://schemas.xmlsoap.org/soap/envelope/"
T = "http://schemas.microsoft.com/exchange/services/2006/types"
M = "http://schemas.microsoft.com/exchange/services/2006/messages"
ET.register_namespace("s", SOAP)
ET.register_namespace("t", T)
ET.register_namespace("m", M)

_ids = itertools.count(1)
_seq = itertools.count(1)

# folder id -> {"id", "parent", "name", "class", "tag", "ck"}
folders = {}
# item id -> {"id", "folder", "elem" (the item's XML element), "ck"}
items = {}
# sync log: (sequence, folder id, item id, "create" | "update" | "delete")
log = []
DISTINGUISHED = {}

CONTAINERS = {"EmailAddress": "EmailAddresses", "PhoneNumber": "PhoneNumbers", "ImAddress": "ImAddresses",
              "PhysicalAddress": "PhysicalAddresses"}
FOLDER_TAGS = {"IPF.Contact": "ContactsFolder", "IPF.Task": "TasksFolder", "IPF.Appointment": "CalendarFolder"}


def t(name):
    return "{%s}%s" % (T, name)


def m(name):
    return "{%s}%s" % (M, name)


def _new_id(prefix):
    return "%s%06d" % (prefix, next(_ids))


def _folder(name, folder_class, parent=None, distinguished=None):
    fid = _new_id("F")
    folders[fid] = {"id": fid, "parent": parent, "name": name, "class": folder_class,
                    "tag": FOLDER_TAGS.get(folder_class, "Folder"), "ck": 1}
    if distinguished:
        DISTINGUISHED[distinguished] = fid
    return fid


_root = _folder("Root", "IPF", None, "root")
_top = _folder("Top of Information Store", "IPF.Note", _root, "msgfolderroot")
_folder("Inbox", "IPF.Note", _top, "inbox")
_folder("Contacts", "IPF.Contact", _top, "contacts")
_folder("Tasks", "IPF.Task", _top, "tasks")
_folder("Calendar", "IPF.Appointment", _top, "calendar")


def _folder_id(elem):
    """The folder a FolderId/DistinguishedFolderId element names, or None."""
    if elem is None:
        return None
    if elem.tag == t("DistinguishedFolderId"):
        return DISTINGUISHED.get(elem.get("Id"))
    return elem.get("Id") if elem.get("Id") in folders else None


def _default_folder(item_tag):
    return DISTINGUISHED[{"Contact": "contacts", "Task": "tasks", "CalendarItem": "calendar"}.get(item_tag, "inbox")]


def _log(folder, item, kind):
    log.append((next(_seq), folder, item, kind))


def _local(tag):
    return tag.split("}")[-1]


def _id_elem(name, ident, ck):
    e = ET.Element(t(name))
    e.set("Id", ident)
    e.set("ChangeKey", "CK%d" % ck)
    return e


def _folder_xml(f):
    e = ET.Element(t(f["tag"]))
    e.append(_id_elem("FolderId", f["id"], f["ck"]))
    if f["parent"]:
        e.append(_id_elem("ParentFolderId", f["parent"], folders[f["parent"]]["ck"] if f["parent"] in folders else 1))
    ET.SubElement(e, t("FolderClass")).text = f["class"]
    ET.SubElement(e, t("DisplayName")).text = f["name"]
    ET.SubElement(e, t("TotalCount")).text = str(sum(1 for i in items.values() if i["folder"] == f["id"]))
    ET.SubElement(e, t("ChildFolderCount")).text = str(sum(1 for c in folders.values() if c["parent"] == f["id"]))
    return e


def _find_child(parent, tag):
    for child in parent:
        if child.tag == tag:
            return child
    return None


def _task_rules(elem):
    """A task's Status follows its PercentComplete, and a task has an Importance (Normal unless set), as on Exchange."""
    if _local(elem.tag) != "Task":
        return
    if _find_child(elem, t("Importance")) is None:
        ET.SubElement(elem, t("Importance")).text = "Normal"
    percent = elem.findtext(t("PercentComplete"))
    if percent is not None:
        status = _find_child(elem, t("Status"))
        if status is None:
            status = ET.SubElement(elem, t("Status"))
        status.text = "Completed" if percent.startswith("100") else "NotStarted" if percent in ("0", "0.0") else "InProgress"


def _item_xml(item, id_only=False):
    src = item["elem"]
    e = ET.Element(src.tag)
    e.append(_id_elem("ItemId", item["id"], item["ck"]))
    if id_only:
        return e
    e.append(_id_elem("ParentFolderId", item["folder"], folders[item["folder"]]["ck"]))
    for child in src:
        if _local(child.tag) not in ("ItemId", "ParentFolderId", "IsComplete"):
            e.append(child)
    if _local(src.tag) == "Task":
        done = src.findtext(t("Status")) == "Completed" or (src.findtext(t("PercentComplete")) or "0").startswith("100")
        ET.SubElement(e, t("IsComplete")).text = "true" if done else "false"
    return e


def _message(name, result="Success", code="NoError", text=None):
    e = ET.Element(m(name))
    e.set("ResponseClass", result)
    if text:
        ET.SubElement(e, m("MessageText")).text = text
    ET.SubElement(e, m("ResponseCode")).text = code
    if result == "Error":
        ET.SubElement(e, m("DescriptiveLinkKey")).text = "0"
    return e


def _error(op, code, text):
    return _message(op + "ResponseMessage", "Error", code, text)


def _response(op, messages):
    r = ET.Element(m(op + "Response"))
    container = ET.SubElement(r, m("ResponseMessages"))
    for msg in messages:
        container.append(msg)
    return r


# ---- folders ----

def find_folder(req):
    view = req.find(m("IndexedPageFolderView"))
    traversal = req.get("Traversal", "Shallow")
    out = []
    for parent in req.find(m("ParentFolderIds")):
        pid = _folder_id(parent)
        if pid is None:
            out.append(_error("FindFolder", "ErrorFolderNotFound", "The specified folder could not be found."))
            continue
        found, todo = [], [pid]
        while todo:
            current = todo.pop(0)
            for f in folders.values():
                if f["parent"] == current:
                    found.append(f)
                    if traversal == "Deep":
                        todo.append(f["id"])
        offset = int(view.get("Offset", "0")) if view is not None else 0
        limit = int(view.get("MaxEntriesReturned", str(len(found)))) if view is not None else len(found)
        page = found[offset:offset + limit]
        msg = _message("FindFolderResponseMessage")
        root = ET.SubElement(msg, m("RootFolder"))
        root.set("IndexedPagingOffset", str(offset + len(page)))
        root.set("TotalItemsInView", str(len(found)))
        root.set("IncludesLastItemInRange", "true" if offset + len(page) >= len(found) else "false")
        fs = ET.SubElement(root, t("Folders"))
        for f in page:
            fs.append(_folder_xml(f))
        out.append(msg)
    return _response("FindFolder", out)


def get_folder(req):
    out = []
    for ref in req.find(m("FolderIds")):
        fid = _folder_id(ref)
        if fid is None:
            out.append(_error("GetFolder", "ErrorFolderNotFound", "The specified folder could not be found."))
            continue
        msg = _message("GetFolderResponseMessage")
        ET.SubElement(msg, m("Folders")).append(_folder_xml(folders[fid]))
        out.append(msg)
    return _response("GetFolder", out)


def create_folder(req):
    parent = _folder_id(req.find(m("ParentFolderId"))[0])
    out = []
    for f in req.find(m("Folders")):
        name = f.findtext(t("DisplayName")) or ""
        folder_class = f.findtext(t("FolderClass")) or {"ContactsFolder": "IPF.Contact", "TasksFolder": "IPF.Task",
                                                         "CalendarFolder": "IPF.Appointment"}.get(_local(f.tag), "IPF.Note")
        fid = _folder(name, folder_class, parent)
        msg = _message("CreateFolderResponseMessage")
        created = ET.SubElement(ET.SubElement(msg, m("Folders")), t(folders[fid]["tag"]))
        created.append(_id_elem("FolderId", fid, 1))
        out.append(msg)
    return _response("CreateFolder", out)


def delete_folder(req):
    out = []
    for ref in req.find(m("FolderIds")):
        fid = _folder_id(ref)
        if fid is None:
            out.append(_error("DeleteFolder", "ErrorFolderNotFound", "The specified folder could not be found."))
            continue
        for iid in [i for i, it in items.items() if it["folder"] == fid]:
            _log(fid, iid, "delete")
            del items[iid]
        del folders[fid]
        out.append(_message("DeleteFolderResponseMessage"))
    return _response("DeleteFolder", out)


# ---- items ----

def create_item(req):
    target = req.find(m("SavedItemFolderId"))
    out = []
    for elem in req.find(m("Items")):
        fid = _folder_id(target[0]) if target is not None else _default_folder(_local(elem.tag))
        iid = _new_id("I")
        _task_rules(elem)
        items[iid] = {"id": iid, "folder": fid, "elem": elem, "ck": 1}
        _log(fid, iid, "create")
        msg = _message("CreateItemResponseMessage")
        ET.SubElement(msg, m("Items")).append(_item_xml(items[iid], id_only=True))
        out.append(msg)
    return _response("CreateItem", out)


def _asks_for_body(shape):
    """Whether an ItemShape asks for the Body: all properties, or item:Body among the additional ones."""
    return shape.findtext(t("BaseShape")) == "AllProperties" or any(
        uri.get("FieldURI") == "item:Body" for uri in shape.iter(t("FieldURI")))


def get_item(req):
    shape = req.find(m("ItemShape"))
    out = []
    for ref in req.find(m("ItemIds")):
        item = items.get(ref.get("Id"))
        if item is None:
            out.append(_error("GetItem", "ErrorItemNotFound", "The specified object was not found in the store."))
            continue
        msg = _message("GetItemResponseMessage")
        elem = _item_xml(item, id_only=shape.findtext(t("BaseShape")) == "IdOnly")
        if _asks_for_body(shape) and _find_child(item["elem"], t("Body")) is None:
            # An item without a note has an empty Body, in the requested type, as on Exchange.
            ET.SubElement(elem, t("Body")).set("BodyType", "HTML" if shape.findtext(t("BodyType")) == "HTML" else "Text")
        ET.SubElement(msg, m("Items")).append(elem)
        out.append(msg)
    return _response("GetItem", out)


def _field_target(uri_elem):
    """(container tag, entry key, sub tag) of an indexed field URI, e.g. PhysicalAddress:Street, Business."""
    parts = uri_elem.get("FieldURI").split(":")[1:]
    return CONTAINERS.get(parts[0], parts[0] + "s"), uri_elem.get("FieldIndex"), parts[1] if len(parts) > 1 else None


def _same_extended(a, b):
    return a.find(t("ExtendedFieldURI")).attrib == b.find(t("ExtendedFieldURI")).attrib


def _set_field(item_elem, change):
    uri = change[0]
    value = change[1][0] if len(change) > 1 and len(change[1]) else None
    if value is None:
        return
    if uri.tag == t("IndexedFieldURI"):
        container_tag, key, sub = _field_target(uri)
        container = _find_child(item_elem, t(container_tag))
        if container is None:
            container = ET.SubElement(item_elem, t(container_tag))
        new_entry = value[0]
        entry = next((e for e in container if e.get("Key") == key), None)
        if entry is None or sub is None:
            if entry is not None:
                container.remove(entry)
            container.append(new_entry)
        else:
            for sub_elem in new_entry:
                old = _find_child(entry, sub_elem.tag)
                if old is not None:
                    entry.remove(old)
                entry.append(sub_elem)
    elif uri.tag == t("ExtendedFieldURI"):
        for old in [c for c in item_elem if c.tag == t("ExtendedProperty") and _same_extended(c, value)]:
            item_elem.remove(old)
        item_elem.append(value)
    else:
        old = _find_child(item_elem, value.tag)
        if old is not None:
            item_elem.insert(list(item_elem).index(old), value)
            item_elem.remove(old)
        else:
            item_elem.append(value)


def _delete_field(item_elem, uri):
    if uri.tag == t("IndexedFieldURI"):
        container_tag, key, sub = _field_target(uri)
        container = _find_child(item_elem, t(container_tag))
        entry = next((e for e in container if e.get("Key") == key), None) if container is not None else None
        if entry is not None:
            if sub is None:
                container.remove(entry)
            else:
                old = _find_child(entry, t(sub))
                if old is not None:
                    entry.remove(old)
                if len(entry) == 0:
                    container.remove(entry)
    elif uri.tag == t("ExtendedFieldURI"):
        for old in [c for c in item_elem if c.tag == t("ExtendedProperty") and c.find(t("ExtendedFieldURI")).attrib == uri.attrib]:
            item_elem.remove(old)
    else:
        old = _find_child(item_elem, t(uri.get("FieldURI").split(":")[-1]))
        if old is not None:
            item_elem.remove(old)


def update_item(req):
    out = []
    for change in req.find(m("ItemChanges")):
        item = items.get(change.find(t("ItemId")).get("Id"))
        if item is None:
            out.append(_error("UpdateItem", "ErrorItemNotFound", "The specified object was not found in the store."))
            continue
        for update in change.find(t("Updates")):
            if _local(update.tag) in ("SetItemField", "AppendToItemField"):
                _set_field(item["elem"], list(update))
            elif _local(update.tag) == "DeleteItemField":
                _delete_field(item["elem"], update[0])
        _task_rules(item["elem"])
        item["ck"] += 1
        _log(item["folder"], item["id"], "update")
        msg = _message("UpdateItemResponseMessage")
        ET.SubElement(msg, m("Items")).append(_item_xml(item, id_only=True))
        ET.SubElement(ET.SubElement(msg, m("ConflictResults")), t("Count")).text = "0"
        out.append(msg)
    return _response("UpdateItem", out)


def delete_item(req):
    out = []
    for ref in req.find(m("ItemIds")):
        item = items.pop(ref.get("Id"), None)
        if item is None:
            out.append(_error("DeleteItem", "ErrorItemNotFound", "The specified object was not found in the store."))
            continue
        _log(item["folder"], item["id"], "delete")
        out.append(_message("DeleteItemResponseMessage"))
    return _response("DeleteItem", out)


def move_item(req):
    target = _folder_id(req.find(m("ToFolderId"))[0])
    out = []
    for ref in req.find(m("ItemIds")):
        item = items.get(ref.get("Id"))
        if item is None or target is None:
            out.append(_error("MoveItem", "ErrorItemNotFound", "The specified object was not found in the store."))
            continue
        # A moved item gets a new id in its new folder, as on Exchange.
        _log(item["folder"], item["id"], "delete")
        del items[item["id"]]
        item["id"] = _new_id("I")
        item["folder"] = target
        items[item["id"]] = item
        _log(target, item["id"], "create")
        msg = _message("MoveItemResponseMessage")
        ET.SubElement(msg, m("Items")).append(_item_xml(item, id_only=True))
        out.append(msg)
    return _response("MoveItem", out)


def sync_folder_items(req):
    fid = _folder_id(req.find(m("SyncFolderId"))[0])
    if fid is None:
        return _response("SyncFolderItems", [_error("SyncFolderItems", "ErrorFolderNotFound", "The specified folder could not be found.")])
    state = req.findtext(m("SyncState"))
    since = int(state) if state and state.isdigit() else 0
    limit = int(req.findtext(m("MaxChangesReturned")) or "512")
    created_before = {i for s, f, i, k in log if s <= since and f == fid and k == "create"}
    touched = []
    for s, f, i, k in log:
        if s > since and f == fid and i not in touched:
            touched.append(i)
    changes = []
    for iid in touched:
        if iid in items and items[iid]["folder"] == fid:
            changes.append(("Update" if iid in created_before else "Create", iid))
        elif iid in created_before:
            changes.append(("Delete", iid))
    page = changes[:limit]
    if len(page) == len(changes):
        last_seq = max([s for s, f, i, k in log] or [since])
    else:
        last_seq = max([s for s, f, i, k in log if s > since and f == fid and i in {c[1] for c in page}] or [since])
    msg = _message("SyncFolderItemsResponseMessage")
    ET.SubElement(msg, m("SyncState")).text = str(last_seq)
    ET.SubElement(msg, m("IncludesLastItemInRange")).text = "true" if len(page) == len(changes) else "false"
    out = ET.SubElement(msg, m("Changes"))
    for kind, iid in page:
        change = ET.SubElement(out, t(kind))
        if kind == "Delete":
            change.append(_id_elem("ItemId", iid, 1))
        else:
            change.append(_item_xml(items[iid]))
    return _response("SyncFolderItems", [msg])


# ---- contacts ----

def _entries(contact, container):
    c = _find_child(contact, t(container))
    return [] if c is None else list(c)


def resolve_names(req):
    term = (req.findtext(m("UnresolvedEntry")) or "").strip().lower()
    if term.startswith("smtp:"):
        term = term[5:]
    found = []
    for item in items.values():
        e = item["elem"]
        if _local(e.tag) != "Contact" or folders[item["folder"]]["class"] != "IPF.Contact":
            continue
        names = [e.findtext(t(n)) or "" for n in ("DisplayName", "GivenName", "Surname")]
        mails = [(x.text or "") for x in _entries(e, "EmailAddresses")]
        mails = [x[5:] if x.lower().startswith("smtp:") else x for x in mails]
        if term and any(v.lower().startswith(term) for v in names + mails if v):
            found.append((item, names[0], mails[0] if mails else None))
    if not found:
        return _response("ResolveNames", [_error("ResolveNames", "ErrorNameResolutionNoResults", "No results were found.")])
    msg = _message("ResolveNamesResponseMessage")
    result_set = ET.SubElement(msg, m("ResolutionSet"))
    result_set.set("TotalItemsInView", str(len(found)))
    result_set.set("IncludesLastItemInRange", "true")
    full = req.get("ReturnFullContactData") == "true"
    for item, name, mail in found:
        resolution = ET.SubElement(result_set, t("Resolution"))
        mailbox = ET.SubElement(resolution, t("Mailbox"))
        ET.SubElement(mailbox, t("Name")).text = name
        if mail:
            ET.SubElement(mailbox, t("EmailAddress")).text = mail
        ET.SubElement(mailbox, t("RoutingType")).text = "SMTP"
        ET.SubElement(mailbox, t("MailboxType")).text = "Contact"
        mailbox.append(_id_elem("ItemId", item["id"], item["ck"]))
        if full:
            contact = ET.SubElement(resolution, t("Contact"))
            for child in item["elem"]:
                if _local(child.tag) in ("DisplayName", "GivenName", "Surname", "Initials", "CompanyName", "Department",
                                         "JobTitle", "EmailAddresses", "PhoneNumbers", "PhysicalAddresses"):
                    contact.append(child)
            ET.SubElement(contact, t("ContactSource")).text = "ActiveDirectory"
    return _response("ResolveNames", [msg])


OPERATIONS = {
    "FindFolder": find_folder,
    "GetFolder": get_folder,
    "CreateFolder": create_folder,
    "DeleteFolder": delete_folder,
    "CreateItem": create_item,
    "GetItem": get_item,
    "UpdateItem": update_item,
    "DeleteItem": delete_item,
    "MoveItem": move_item,
    "SyncFolderItems": sync_folder_items,
    "ResolveNames": resolve_names,
}


# ---- categories (common/exchange/ServerSession, at the start of a task download) ----
# GetUserConfiguration of the mailbox's master category list ("CategoryList" of the calendar folder), which a mailbox
# always has; nothing here adds categories to it, so it lists none.

CATEGORY_LIST = b'<?xml version="1.0" encoding="utf-8"?><categories default="" xmlns="CategoryList.xsd"></categories>'


def get_user_configuration(req):
    name = req.find(m("UserConfigurationName"))
    if name is None or name.get("Name") != "CategoryList":
        return _response("GetUserConfiguration", [_error("GetUserConfiguration", "ErrorItemNotFound",
                                                         "The specified object was not found in the store.")])
    msg = _message("GetUserConfigurationResponseMessage")
    configuration = ET.SubElement(msg, m("UserConfiguration"))
    ET.SubElement(configuration, t("UserConfigurationName"), {"Name": "CategoryList"}).extend(list(name))
    ET.SubElement(configuration, t("XmlData")).text = base64.b64encode(CATEGORY_LIST).decode()
    return _response("GetUserConfiguration", [msg])


OPERATIONS["GetUserConfiguration"] = get_user_configuration


def _envelope(body_elem):
    env = ET.Element("{%s}Envelope" % SOAP)
    header = ET.SubElement(env, "{%s}Header" % SOAP)
    info = ET.SubElement(header, t("ServerVersionInfo"))
    for k, v in (("MajorVersion", "14"), ("MinorVersion", "3"), ("MajorBuildNumber", "123"),
                 ("MinorBuildNumber", "3"), ("Version", "Exchange2010_SP2")):
        info.set(k, v)
    ET.SubElement(env, "{%s}Body" % SOAP).append(body_elem)
    return b'<?xml version="1.0" encoding="utf-8"?>' + ET.tostring(env)


def handle(req):
    if req.method != "POST" or not req.path.lower().startswith("/ews/"):
        return None
    body = ET.fromstring(req.body).find("{%s}Body" % SOAP)
    operation = body[0]
    handler = OPERATIONS.get(_local(operation.tag))
    if handler is None:
        fault = ET.Element("{%s}Fault" % SOAP)
        ET.SubElement(fault, "faultcode").text = "s:Client"
        ET.SubElement(fault, "faultstring").text = "The stand-in does not serve " + _local(operation.tag)
        return server.reply(500, _envelope(fault), "text/xml; charset=utf-8")
    return server.reply(200, _envelope(handler(operation)), "text/xml; charset=utf-8")



# ---- mail (network/exchange/ExchangeMailSync) ----
# The mail folders, UnreadCount on mail folders, FindItem (query string internetMessageId:<id> or a restriction of
# Contains/IsEqualTo/Or/And/Not), UpdateFolder (rename) and SendItem (a saved draft or reply is sent and kept in the
# folder SavedItemFolderId names). A message sent with CreateItem (SendAndSaveCopy) is kept in Sent Items. A message
# the server sends gets the mailbox owner as Sender, and as From when the client set none.

for _name, _dist in (("Drafts", "drafts"), ("Sent Items", "sentitems"), ("Junk Email", "junkemail"),
                     ("Deleted Items", "deleteditems")):
    _folder(_name, "IPF.Note", _top, _dist)


def _with_unread(op, handler):
    """Adds each mail folder's UnreadCount (messages whose IsRead is not true) to the folders the handler returns."""
    def wrapped(req):
        response = handler(req)
        for f in response.iter():
            if _local(f.tag) == "Folder" and f.findtext(t("FolderClass")) == "IPF.Note":
                fid = f.find(t("FolderId")).get("Id")
                unread = sum(1 for i in items.values()
                             if i["folder"] == fid and (i["elem"].findtext(t("IsRead")) or "false") != "true")
                ET.SubElement(f, t("UnreadCount")).text = str(unread)
        return response
    return wrapped


def _text_of(item, name=None):
    elem = item["elem"]
    if name:
        elem = _find_child(elem, t(name))
        if elem is None:
            return ""
    return " ".join("".join(elem.itertext()).split())


def _matches(item, cond):
    kind = _local(cond.tag)
    if kind in ("Or", "And"):
        results = [_matches(item, c) for c in cond]
        return any(results) if kind == "Or" else all(results)
    if kind == "Not":
        return not _matches(item, cond[0])
    value = cond.find(".//" + t("Constant")).get("Value") or ""
    uri = cond[0]
    if _local(uri.tag) == "ExtendedFieldURI" and uri.get("PropertyTag", "").lower() == "0x1035":
        text = _text_of(item, "InternetMessageId")
    else:
        name = (uri.get("FieldURI") or "").split(":")[-1]
        text = _text_of(item, name) if name else _text_of(item)
    return value.lower() in text.lower() if kind == "Contains" else text == value


def find_item(req):
    view = req.find(m("IndexedPageItemView"))
    query = req.findtext(m("QueryString"))
    restriction = req.find(m("Restriction"))
    out = []
    for parent in req.find(m("ParentFolderIds")):
        fid = _folder_id(parent)
        if fid is None:
            out.append(_error("FindItem", "ErrorFolderNotFound", "The specified folder could not be found."))
            continue
        found = [i for i in items.values() if i["folder"] == fid]
        if query:
            field, _, wanted = query.partition(":")
            if field.lower() == "internetmessageid":
                found = [i for i in found if _text_of(i, "InternetMessageId") == wanted.strip()]
            else:
                found = [i for i in found if query.lower() in _text_of(i).lower()]
        if restriction is not None and len(restriction):
            found = [i for i in found if _matches(i, restriction[0])]
        limit = int(view.get("MaxEntriesReturned", str(len(found)))) if view is not None else len(found)
        page = found[:limit]
        msg = _message("FindItemResponseMessage")
        root = ET.SubElement(msg, m("RootFolder"))
        root.set("TotalItemsInView", str(len(found)))
        root.set("IncludesLastItemInRange", "true" if len(page) >= len(found) else "false")
        holder = ET.SubElement(root, t("Items"))
        for item in page:
            holder.append(_item_xml(item))
        out.append(msg)
    return _response("FindItem", out)


def update_folder(req):
    out = []
    for change in req.find(m("FolderChanges")):
        fid = _folder_id(change[0])
        if fid is None:
            out.append(_error("UpdateFolder", "ErrorFolderNotFound", "The specified folder could not be found."))
            continue
        for name in change.iter(t("DisplayName")):
            folders[fid]["name"] = name.text or ""
        folders[fid]["ck"] += 1
        msg = _message("UpdateFolderResponseMessage")
        ET.SubElement(ET.SubElement(msg, m("Folders")), t(folders[fid]["tag"])).append(
            _id_elem("FolderId", fid, folders[fid]["ck"]))
        out.append(msg)
    return _response("UpdateFolder", out)


def _sent_by_owner(elem):
    for name in ("From", "Sender"):
        if _find_child(elem, t(name)) is None:
            mailbox = ET.SubElement(ET.SubElement(elem, t(name)), t("Mailbox"))
            ET.SubElement(mailbox, t("EmailAddress")).text = _signed_in.user
            ET.SubElement(mailbox, t("RoutingType")).text = "SMTP"


def send_item(req):
    target = req.find(m("SavedItemFolderId"))
    keep_in = _folder_id(target[0]) if target is not None else None
    out = []
    for ref in req.find(m("ItemIds")):
        item = items.pop(ref.get("Id"), None)
        if item is None:
            out.append(_error("SendItem", "ErrorItemNotFound", "The specified object was not found in the store."))
            continue
        _log(item["folder"], item["id"], "delete")
        _sent_by_owner(item["elem"])
        if keep_in is not None:
            item["id"], item["folder"] = _new_id("I"), keep_in
            items[item["id"]] = item
            _log(keep_in, item["id"], "create")
        out.append(_message("SendItemResponseMessage"))
    return _response("SendItem", out)


def _create_message(req):
    """CreateItem as the server stores a message: each gets a ConversationId and, when the client set none, a send
    time and the read flag (the client's own drafts and sent copies are read)."""
    now = time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())
    for elem in req.find(m("Items")):
        if _local(elem.tag) != "Message" or _find_child(elem, t("ConversationId")) is not None:
            continue
        if req.get("MessageDisposition") in ("SendOnly", "SendAndSaveCopy"):
            _sent_by_owner(elem)
        ET.SubElement(elem, t("ConversationId")).set("Id", _new_id("C"))
        for name, value in (("DateTimeSent", now), ("IsRead", "true")):
            if _find_child(elem, t(name)) is None:
                ET.SubElement(elem, t(name)).text = value
    return create_item(req)


OPERATIONS.update({
    "CreateItem": _create_message,
    "FindFolder": _with_unread("FindFolder", find_folder),
    "GetFolder": _with_unread("GetFolder", get_folder),
    "FindItem": find_item,
    "UpdateFolder": update_folder,
    "SendItem": send_item,
})


# ---- streaming notifications (controller/ExchangeSubscriptionListener) ----
# Subscribe (a streaming subscription on some folders or on all), Unsubscribe and GetStreamingEvents. The answer to
# GetStreamingEvents is a stream of envelopes, one chunk each: ConnectionStatus OK at once and as a heartbeat, a
# Notification with the Created/Modified/Deleted events of the items and folders changed in the subscribed folders
# since the last one (a folder also counts as modified when its items or child folders change), and ConnectionStatus
# Closed when the requested ConnectionTimeout (minutes) has passed or the subscriptions are gone.

import time

STREAM_POLL = 1
STREAM_HEARTBEAT = 30
LOG_EVENTS = {"create": "Created", "update": "Modified", "delete": "Deleted"}
# subscription id -> {"folders": folder ids (None: all), "types": event names, "seq": last log entry seen,
# "snapshot": {folder id: (parent, name, ck)}}
subscriptions = {}


def _folder_snapshot():
    return {f["id"]: (f["parent"], f["name"], f["ck"]) for f in list(folders.values())}


def subscribe(req):
    request = req[0]
    if _local(request.tag) != "StreamingSubscriptionRequest":
        return _response("Subscribe", [_error("Subscribe", "ErrorInvalidSubscriptionRequest",
                                              "The stand-in serves streaming subscriptions only.")])
    watched = None
    if request.get("SubscribeToAllFolders") != "true":
        watched = {_folder_id(ref) for ref in request.find(t("FolderIds"))}
        if None in watched:
            return _response("Subscribe", [_error("Subscribe", "ErrorFolderNotFound",
                                                  "The specified folder could not be found.")])
    sid = _new_id("S")
    subscriptions[sid] = {"folders": watched, "types": {(e.text or "").replace("Event", "") for e in request.find(t("EventTypes"))},
                          "seq": max([s for s, f, i, k in log] or [0]), "snapshot": _folder_snapshot()}
    msg = _message("SubscribeResponseMessage")
    ET.SubElement(msg, m("SubscriptionId")).text = sid
    return _response("Subscribe", [msg])


def unsubscribe(req):
    if subscriptions.pop(req.findtext(m("SubscriptionId")), None) is None:
        return _response("Unsubscribe", [_error("Unsubscribe", "ErrorSubscriptionNotFound",
                                                "The specified subscription was not found.")])
    return _response("Unsubscribe", [_message("UnsubscribeResponseMessage")])


def _stream_events(sub):
    """(event, "Item" | "Folder", id, parent folder) of the changes in the subscription's folders since its last look."""
    def watched(fid):
        return sub["folders"] is None or fid in sub["folders"]
    events, touched = [], []
    for seq, fid, iid, kind in list(log):
        if seq > sub["seq"]:
            sub["seq"] = seq
            touched.append(fid)
            if watched(fid):
                events.append((LOG_EVENTS[kind], "Item", iid, fid))
    before, now = sub["snapshot"], _folder_snapshot()
    for fid in set(before) | set(now):
        if before.get(fid) != now.get(fid):
            parent = (now.get(fid) or before.get(fid))[0]
            kind = "Created" if fid not in before else "Deleted" if fid not in now else "Modified"
            if kind != "Modified":
                touched.append(parent)
            if watched(parent):
                events.append((kind, "Folder", fid, parent))
    sub["snapshot"] = now
    for fid in dict.fromkeys(touched):
        if fid in now and (watched(fid) or watched(now[fid][0])) and ("Modified", "Folder", fid, now[fid][0]) not in events:
            events.append(("Modified", "Folder", fid, now[fid][0]))
    return [e for e in events if e[0] in sub["types"]]


def _ck(kind, ident):
    return (items if kind == "Item" else folders).get(ident, {}).get("ck", 1)


def _stream_message(notes=None, status=None):
    msg = _message("GetStreamingEventsResponseMessage")
    if status:
        ET.SubElement(msg, m("ConnectionStatus")).text = status
    else:
        holder = ET.SubElement(msg, m("Notifications"))
        for sid, events in notes:
            note = ET.SubElement(holder, m("Notification"))
            ET.SubElement(note, t("SubscriptionId")).text = sid
            for kind, what, ident, parent in events:
                event = ET.SubElement(note, t(kind + "Event"))
                ET.SubElement(event, t("TimeStamp")).text = time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())
                event.append(_id_elem(what + "Id", ident, _ck(what, ident)))
                event.append(_id_elem("ParentFolderId", parent, _ck("Folder", parent)))
    return _envelope(_response("GetStreamingEvents", [msg]))


def get_streaming_events(req):
    ids = [e.text for e in req.find(m("SubscriptionIds"))]
    end = time.time() + 60 * int(req.findtext(m("ConnectionTimeout")) or "30")
    yield _stream_message(status="OK")
    quiet = 0
    while time.time() < end and any(i in subscriptions for i in ids):
        time.sleep(STREAM_POLL)
        quiet += STREAM_POLL
        notes = [(i, _stream_events(sub)) for i, sub in ((i, subscriptions.get(i)) for i in ids) if sub]
        notes = [(i, events) for i, events in notes if events]
        if notes or quiet >= STREAM_HEARTBEAT:
            yield _stream_message(notes) if notes else _stream_message(status="OK")
            quiet = 0
    yield _stream_message(status="Closed")


OPERATIONS.update({
    "Subscribe": subscribe,
    "Unsubscribe": unsubscribe,
})

_soap_handle = handle


def handle(req):
    """GetStreamingEvents is answered with a stream of envelopes (server.py sends it chunk by chunk)."""
    if req.method == "POST" and req.path.lower().startswith("/ews/") and b"GetStreamingEvents" in req.body:
        operation = ET.fromstring(req.body).find("{%s}Body" % SOAP)[0]
        if _local(operation.tag) == "GetStreamingEvents":
            return 200, {"Content-Type": "text/xml; charset=utf-8"}, get_streaming_events(operation)
    return _soap_handle(req)


# ---- ConvertId (the Office 365 sign-in reads the signed-in mailbox's address with it) ----
# Ids keep their form (the stand-in has one); the mailbox is the user of the bearer token from the sign-in stand-in.

from hosts import signin

XSI = "http://www.w3.org/2001/XMLSchema-instance"


def convert_id(operation, user):
    messages = []
    for source in operation.iter(t("AlternateId")):
        msg = _message("ConvertIdResponseMessage")
        alt = ET.SubElement(msg, m("AlternateId"))
        alt.set("{%s}type" % XSI, "t:AlternateIdType")
        alt.set("Format", operation.get("DestinationFormat"))
        alt.set("Id", source.get("Id"))
        alt.set("Mailbox", user)
        messages.append(msg)
    return _response("ConvertId", messages)


_handle_before_convert_id = handle


def handle(req):
    if req.method == "POST" and req.path.lower().startswith("/ews/") and b"ConvertId" in req.body:
        operation = ET.fromstring(req.body).find("{%s}Body" % SOAP)[0]
        if _local(operation.tag) == "ConvertId":
            token = (req.headers.get("Authorization") or "").replace("Bearer ", "")
            user = signin.access.get(token, signin.DEFAULT_USER)
            return server.reply(200, _envelope(convert_id(operation, user)), "text/xml; charset=utf-8")
    return _handle_before_convert_id(req)


# ---- sign-in ----
# A request that sends mail and carries no credentials is answered 401 with a Basic challenge, which the client
# answers with the account's user name and password; any password is taken. A bearer token names the user of the
# sign-in stand-in. The signed-in user is the owner of the mailbox. Other requests are served without sign-in.

import threading

_signed_in = threading.local()


def _user(req):
    scheme, _, value = (req.headers.get("Authorization") or "").partition(" ")
    if scheme == "Basic":
        return base64.b64decode(value).decode().partition(":")[0]
    if scheme == "Bearer":
        return signin.access.get(value, signin.DEFAULT_USER)
    return None


def _sends(req):
    operation = ET.fromstring(req.body).find("{%s}Body" % SOAP)[0]
    return _local(operation.tag) == "SendItem" or (
        _local(operation.tag) == "CreateItem" and operation.get("MessageDisposition") in ("SendOnly", "SendAndSaveCopy"))


_handle_before_sign_in = handle


def handle(req):
    if req.method == "POST" and req.path.lower().startswith("/ews/"):
        _signed_in.user = _user(req)
        if _signed_in.user is None and _sends(req):
            return server.reply(401, b"", "text/plain", {"WWW-Authenticate": 'Basic realm="%s"' % req.host})
    return _handle_before_sign_in(req)
