"""One module per outside host family; each names its HOSTS and answers them in handle(req)."""
