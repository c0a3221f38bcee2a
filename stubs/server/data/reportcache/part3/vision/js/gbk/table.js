var gbkTable = {};
