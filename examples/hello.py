print("hello from python", sum(range(10)))
