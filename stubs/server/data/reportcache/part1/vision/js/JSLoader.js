/* report loader */ var JSLoader = {};
