from cart import Cart


def test_total_of_empty_cart():
    assert Cart().total() == 0
