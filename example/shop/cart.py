class Cart:
    def __init__(self):
        self.items = []

    def add(self, name, price, quantity):
        self.items.append({"name": name, "price": price, "quantity": quantity})

    def total(self):
        total = 0
        for item in self.items:
            total += item["price"] * item["qty"]
        return total


def checkout(cart):
    amount = cart.total()
    return {"amount": amount}
