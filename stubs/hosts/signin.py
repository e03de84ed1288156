"""Plain stand-in for the Google and Microsoft sign-in (OAuth 2.0 authorize and token endpoints). It is not the
real identity service and checks no password: authorize sends the browser straight back to redirect_uri with a new
code (and the state it was given); the token endpoint trades a code or a refresh token for an access token, a
refresh token (granting the scope that authorize was asked for) and an unsigned id_token whose claims name
the user. The user is the login_hint of the authorize
request, else user@example.com. The userinfo endpoints and Microsoft Graph's /me answer with the user of the access
token.
"""
import base64
import json
import time
import urllib.parse
import uuid

import server

HOSTS = ["login.microsoftonline.com", "accounts.google.com", "oauth2.googleapis.com", "www.googleapis.com",
         "openidconnect.googleapis.com", "graph.microsoft.com"]

AUTHORIZE = ("/common/oauth2/v2.0/authorize", "/o/oauth2/v2/auth", "/o/oauth2/auth")
TOKEN = ("/common/oauth2/v2.0/token", "/token", "/o/oauth2/token", "/oauth2/v4/token")
USERINFO = ("/oauth2/v2/userinfo", "/oauth2/v3/userinfo", "/v1/userinfo", "/v1.0/me")
DEFAULT_USER = "user@example.com"
LIFETIME = 3600

codes = {}     # authorization code -> (user, granted scope)
refresh = {}   # refresh token -> (user, granted scope)
access = {}    # access token -> user


def _b64(data):
    return base64.urlsafe_b64encode(json.dumps(data).encode()).decode().rstrip("=")


def _id_token(user):
    claims = {"iss": "stand-in", "sub": user, "aud": "client", "iat": int(time.time()),
              "exp": int(time.time()) + LIFETIME, "email": user, "preferred_username": user,
              "name": user.split("@")[0]}
    return _b64({"alg": "none", "typ": "JWT"}) + "." + _b64(claims) + "."


def _tokens(user, scope, new_refresh=True):
    token = "at-" + uuid.uuid4().hex
    access[token] = user
    answer = {"access_token": token, "token_type": "Bearer", "expires_in": LIFETIME,
              "scope": scope, "id_token": _id_token(user)}
    if new_refresh:
        rt = "rt-" + uuid.uuid4().hex
        refresh[rt] = (user, scope)
        answer["refresh_token"] = rt
    return answer


def handle(req):
    if req.path in AUTHORIZE and req.method == "GET":
        q = {k: v[0] for k, v in req.query.items()}
        if "redirect_uri" not in q:
            return server.reply(400, {"error": "invalid_request", "error_description": "redirect_uri missing"})
        code = "code-" + uuid.uuid4().hex
        codes[code] = (q.get("login_hint") or DEFAULT_USER, q.get("scope") or "openid email")
        back = {"code": code}
        if "state" in q:
            back["state"] = q["state"]
        sep = "&" if "?" in q["redirect_uri"] else "?"
        target = q["redirect_uri"] + sep + urllib.parse.urlencode(back)
        return server.reply(302, b"", "text/plain", {"Location": target})
    if req.path in TOKEN and req.method == "POST":
        form = req.form()
        grant = form.get("grant_type")
        if grant == "authorization_code" and form.get("code") in codes:
            return server.reply(200, _tokens(*codes.pop(form["code"])))
        if grant == "refresh_token" and form.get("refresh_token") in refresh:
            return server.reply(200, _tokens(*refresh[form["refresh_token"]], new_refresh=False))
        return server.reply(400, {"error": "invalid_grant"})
    if req.path in USERINFO and req.method == "GET":
        token = (req.headers.get("Authorization") or "").replace("Bearer ", "")
        user = access.get(token)
        if user is None:
            return server.reply(401, {"error": "invalid_token"})
        return server.reply(200, {"email": user, "verified_email": True, "sub": user, "name": user.split("@")[0],
                                  "userPrincipalName": user, "mail": user})
    return None
