-- The XMPP server for tests (.ci/run): the virtual hosts that the app's JIDs name, plain c2s on loopback.
interfaces = { "127.0.0.1" }
c2s_require_encryption = false
modules_enabled = { "disco"; "roster"; "saslauth"; "posix" }
run_as_root = true
pidfile = "/tmp/prosody-ci.pid"
log = { info = "/tmp/prosody-ci.log" }
certificates = "/etc/prosody/certs"

VirtualHost "chat.example"
VirtualHost "xmpp.example"
VirtualHost "anon.chat.example"
    authentication = "anonymous"
