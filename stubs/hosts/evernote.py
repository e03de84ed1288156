"""Stand-in for the Evernote service (www.evernote.com) as the Evernote SDK reaches it: Thrift calls in the binary
protocol, each POSTed to the user store (/edam/user) or to the note store (/shard/s1/notestore). It is not Evernote:
one user's notebooks and notes in memory, any non-empty token signs in. The user store answers the note store URL
(on this server); the note store lists notebooks, finds note metadata by notebook (paged by offset and maxNotes) and
answers a note's content, as the program's note sync calls them. createNotebook, createNote and deleteNote are what
another Evernote client sends to fill and change the account. Errors come back as the service's exceptions
(EDAMUserException for a missing token, EDAMNotFoundException for an unknown note)."""
import itertools
import struct
import time
import uuid

import server

HOSTS = ["www.evernote.com"]
BOOL, I32, I64, STRING, STRUCT, LIST = 2, 8, 10, 11, 12, 15
INVALID_AUTH = 8

notebooks = {}  # guid -> {"name", "usn", "created"}
notes = {}      # guid -> {"title", "content", "notebook", "created", "updated", "deleted", "reminder", "usn"}
_usn = itertools.count(1)


class Reader:
    def __init__(self, data):
        self.data, self.pos = data, 0

    def take(self, fmt):
        value = struct.unpack_from(fmt, self.data, self.pos)
        self.pos += struct.calcsize(fmt)
        return value[0]

    def string(self):
        n = self.take(">i")
        self.pos += n
        return self.data[self.pos - n:self.pos].decode()

    def value(self, ttype):
        if ttype == STRING:
            return self.string()
        if ttype == STRUCT:
            return self.struct()
        if ttype == LIST or ttype == 14:
            etype, n = self.take(">b"), self.take(">i")
            return [self.value(etype) for _ in range(n)]
        if ttype == 13:
            ktype, vtype, n = self.take(">b"), self.take(">b"), self.take(">i")
            return {self.value(ktype): self.value(vtype) for _ in range(n)}
        return self.take({BOOL: ">?", 3: ">b", 4: ">d", 6: ">h", I32: ">i", I64: ">q"}[ttype])

    def struct(self):
        fields = {}
        while True:
            ttype = self.take(">b")
            if ttype == 0:
                return fields
            fid = self.take(">h")
            fields[fid] = self.value(ttype)


def write(ttype, value):
    """Encodes a value; a struct is a list of (field id, type, value) with None values left out, a list is
    (element type, items)."""
    if ttype == STRING:
        data = value.encode()
        return struct.pack(">i", len(data)) + data
    if ttype == STRUCT:
        return b"".join(struct.pack(">bh", t, fid) + write(t, v) for fid, t, v in value if v is not None) + b"\0"
    if ttype == LIST:
        etype, items = value
        return struct.pack(">bi", etype, len(items)) + b"".join(write(etype, i) for i in items)
    return struct.pack({BOOL: ">?", I32: ">i", I64: ">q"}[ttype], value)


def _notebook(guid):
    book = notebooks[guid]
    return [(1, STRING, guid), (2, STRING, book["name"]), (5, I32, book["usn"]), (7, I64, book["created"])]


def _attributes(note):
    return [(20, I64, note["reminder"])] if note["reminder"] else []


def _note(guid, spec=None):
    """A note as Note (spec None) or as NoteMetadata with the fields the result spec asks for."""
    n = notes[guid]
    want = (lambda fid: True) if spec is None else (lambda fid: spec.get(fid, False))
    fields = [(1, STRING, guid), (2, STRING, n["title"] if want(2) else None), (6, I64, n["created"] if want(6) else None),
              (7, I64, n["updated"] if want(7) else None), (8, I64, n["deleted"] if want(8) else None),
              (10, I32, n["usn"] if want(10) else None), (11, STRING, n["notebook"] if want(11) else None),
              (14, STRUCT, _attributes(n) if want(14) else None)]
    if spec is None:
        fields += [(3, STRING, n["content"]), (9, BOOL, n["deleted"] is None)]
    return fields


def _find(args):
    flt, offset, limit, spec = args.get(2, {}), args.get(3, 0), args.get(4, 100), args.get(5, {})
    inactive = flt.get(7, False)
    found = sorted((g for g, n in notes.items() if (n["deleted"] is not None) == inactive
                    and flt.get(4) in (None, n["notebook"])), key=lambda g: -notes[g]["updated"])
    page = [_note(g, spec) for g in found[offset:offset + limit]]
    return [(1, I32, offset), (2, I32, len(found)), (3, LIST, (STRUCT, page))]


def _create_note(args):
    note, now = args.get(2, {}), int(time.time() * 1000)
    book = note.get(11) or next(iter(notebooks))
    guid = str(uuid.uuid4())
    notes[guid] = {"title": note.get(2, ""), "content": note.get(3, ""), "notebook": book, "deleted": None,
                   "created": note.get(6, now), "updated": note.get(7, now),
                   "reminder": note.get(14, {}).get(20), "usn": next(_usn)}
    return _note(guid)


def _create_notebook(args):
    guid = str(uuid.uuid4())
    notebooks[guid] = {"name": args.get(2, {}).get(2, ""), "usn": next(_usn), "created": int(time.time() * 1000)}
    return _notebook(guid)


def _delete_note(args):
    note = notes[args.get(2)]
    note["deleted"], note["usn"] = int(time.time() * 1000), next(_usn)
    return note["usn"]


# name -> (result type, answer from the decoded arguments); a KeyError is an unknown guid.
CALLS = {
    "getNoteStoreUrl": (STRING, None),
    "listNotebooks": (LIST, lambda args: (STRUCT, [_notebook(g) for g in notebooks])),
    "findNotesMetadata": (STRUCT, _find),
    "getNoteContent": (STRING, lambda args: notes[args.get(2)]["content"]),
    "createNotebook": (STRUCT, _create_notebook),
    "createNote": (STRUCT, _create_note),
    "deleteNote": (I32, _delete_note),
}


def handle(req):
    if req.method != "POST" or req.path not in ("/edam/user", "/shard/s1/notestore"):
        return None
    reader = Reader(req.body)
    version = reader.take(">I")
    name = reader.string()
    seq = reader.take(">i")
    args = reader.struct()
    if version & 0xff != 1 or name not in CALLS:
        return server.reply(400, b"", "application/x-thrift")
    rtype, answer = CALLS[name]
    if not args.get(1):
        result = [(1, STRUCT, [(1, I32, INVALID_AUTH), (2, STRING, "authenticationToken")])]
    elif name == "getNoteStoreUrl":
        result = [(0, STRING, "http://%s/www.evernote.com/shard/s1/notestore" % req.headers.get("Host"))]
    else:
        try:
            result = [(0, rtype, answer(args))]
        except KeyError:
            result = [(3, STRUCT, [(1, STRING, "Note.guid"), (2, STRING, str(args.get(2)))])]
    body = struct.pack(">I", 0x80010002) + write(STRING, name) + struct.pack(">i", seq) + write(STRUCT, result)
    return server.reply(200, body, "application/x-thrift")
