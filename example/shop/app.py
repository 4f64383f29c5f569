from cart import Cart, checkout


def handle_checkout(request):
    cart = Cart()
    for line in request["lines"]:
        cart.add(line["name"], line["price"], line["quantity"])
    return checkout(cart)
