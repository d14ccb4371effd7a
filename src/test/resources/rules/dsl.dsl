[when]There is a word=s : String()
[then]Record the word=results.add("dsl:" + s);
